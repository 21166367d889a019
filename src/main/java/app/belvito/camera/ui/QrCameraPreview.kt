/*
 * Shows a rear-camera preview on a TextureView and scans its frames for a pairing QR code on a
 * background HandlerThread. setActive and the surface callbacks start or stop the work. Each
 * start, stop or surface loss bumps a shared generation counter, and every posted task compares
 * its captured token with it, so stale camera or UI work is dropped. Camera setup, refocusing and
 * frame callbacks run on the worker's handler, while results, messages and the preview crop are
 * posted back to the view's UI thread. A code is reported once it decodes and passes parseQr, and
 * the camera is then released.
 */
package app.belvito.camera.ui

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import app.belvito.camera.transport.parseQr
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

internal class QrCameraPreview(
    context: Context,
    private val onCode: (String) -> Unit,
    private val onMessage: (String, Boolean) -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var worker: ScannerWorker? = null
    /**
     * Whether the caller wants scanning; startIfReady proceeds only when this is true and the
     * surface is available.
     */
    private var requested = false
    private val generation = AtomicInteger()
    /**
     * Width-to-height ratio of the preview as shown after rotation; 0 means not known yet, so
     * cropPreview does nothing.
     */
    private var previewRatio = 0f
    /**
     * True while a stop with afterRelease is waiting for the worker to release the camera.
     */
    private var pendingHandoff = false
    init { surfaceTextureListener = this }

    fun setActive(active: Boolean) {
        // A plain stop bumps the generation, so a pending afterRelease from an earlier stop is
        // skipped.
        if (!active && pendingHandoff) return stop()
        if (requested == active) return; requested = active
        if (active) startIfReady() else stop()
    }

    /**
     * The camera is released on the worker, then afterRelease runs on the UI thread only if no
     * later start or stop changed the generation; with no worker, afterRelease runs at once.
     */
    fun stop(afterRelease: (() -> Unit)? = null) {
        requested = false
        val token = generation.incrementAndGet()
        val active = worker
        pendingHandoff = active != null && afterRelease != null
        if (active == null) afterRelease?.invoke()
        else active.handler.post {
            active.releaseCamera()
            if (afterRelease != null) post {
                if (generation.get() == token) {
                    pendingHandoff = false
                    afterRelease()
                }
            }
        }
    }
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = startIfReady()
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = cropPreview()
    /**
     * Returning false keeps the texture alive until the worker has released the camera and then
     * the texture itself; the worker thread then quits and the next start creates a new one.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        generation.incrementAndGet()
        val active = worker
        if (active == null) surface.release() else active.handler.post {
            active.releaseCamera(); surface.release(); active.quitSafely()
        }
        worker = null; return false
    }

    /**
     * The new token makes any earlier queued setup or frame callbacks stale; the display rotation
     * is read here on the UI thread and handed to the worker.
     */
    private fun startIfReady() {
        val surface = surfaceTexture ?: return
        if (!requested || !isAvailable) return
        val token = generation.incrementAndGet()
        val active = worker ?: ScannerWorker().also { worker = it }
        val handler = active.handler
        val degrees = when (display?.rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
        handler.post {
            if (token != generation.get()) return@post
            try {
                bringUpCamera(active, token, degrees, surface, handler)
            } catch (e: Exception) {
                active.releaseCamera()
                // Clearing requested lets a later setActive(true) try again.
                post { if (generation.get() == token) { requested = false; onMessage("Camera unavailable. Retry or enter the PC address below.", true) } }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun bringUpCamera(
        active: ScannerWorker,
        token: Int,
        degrees: Int,
        surface: SurfaceTexture,
        handler: Handler,
    ) {
        // Closes any camera left open on this worker by an earlier start.
        active.releaseCamera()
        val info = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        check(count > 0)
        val cameraIndex = (0 until count).firstOrNull { index ->
            Camera.getCameraInfo(index,info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: 0
        // Reread because the search loop leaves info holding the last index it checked, not the
        // chosen one.
        Camera.getCameraInfo(cameraIndex,info)
        val opened = Camera.open(cameraIndex) ?: error("Camera unavailable")
        active.camera = opened
        // A stop during Camera.open is caught here; the camera is stored first so releaseCamera
        // can close it.
        if (generation.get() != token) {
            active.releaseCamera()
            return
        }
        val params = opened.parameters
        val sizes = params.supportedPreviewSizes
        // For example, 1280x720 (921600) fits the limit, but 1920x1080 does not.
        val maxArea = 960 * 960
        // Largest preview size within the area limit, otherwise the smallest one offered.
        val previewSize = sizes.filter { it.width * it.height <= maxArea }
        .maxByOrNull { it.width*it.height } ?: sizes.minByOrNull { it.width*it.height } ?: throw NoSuchElementException()
        params.setPreviewSize(previewSize.width,previewSize.height)
        params.previewFormat = ImageFormat.NV21
        val focus = params.supportedFocusModes ?: emptyList()
        val mode = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_AUTO,
        ).firstOrNull { it in focus }
        if (mode != null) params.focusMode = mode
        opened.parameters = params
        // For example, a back camera with orientation 90 at display rotation 90 gives
        // (90-90+360)%360 = 0, and a front camera with orientation 270 at rotation 0 gives 360-270
        // = 90.
        val orient = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            (360 - (info.orientation+degrees)%360).let { if (it==360) 0 else it }
        else (info.orientation-degrees+360)%360
        opened.setDisplayOrientation(orient)
        opened.setPreviewTexture(surface)
        // For example, a 640x480 preview turned by 90 degrees gives 480/640 = 0.75.
        val ratio = if (orient%180!=0) previewSize.height.toFloat()/previewSize.width else previewSize.width.toFloat()/previewSize.height
        post { if (generation.get()==token){previewRatio=ratio;cropPreview()} }
        startDecoding(active,opened,previewSize.width,previewSize.height,token); opened.startPreview()
        // Only the plain auto mode needs repeated autoFocus calls; the continuous modes keep
        // focusing by themselves.
        if (mode == Camera.Parameters.FOCUS_MODE_AUTO) refocus(token,active,opened,handler)
    }

    /**
     * Repeats every 2 s on the worker until the generation changes or the worker holds a different
     * camera.
     */
    private fun refocus(token:Int,active:ScannerWorker,camera:Camera,handler:Handler){
        if(generation.get()!=token||active.camera!==camera)return
        runCatching{camera.autoFocus(null)}
        handler.postDelayed({refocus(token,active,camera,handler)},2000)
    }

    @Suppress("DEPRECATION")
    private fun startDecoding(active:ScannerWorker,camera:Camera,width:Int,height:Int,token:Int){
        val decoder=PairingFrameDecoder(); var nextDecodeAt=0L; var invalid:String?=null
        // A single NV21 buffer, e.g. 640x480 needs 460800 bytes; it is handed back after each
        // callback, so at most one frame is in flight.
        camera.addCallbackBuffer(ByteArray(width*height*3/2))
        camera.setPreviewCallbackWithBuffer{data,callbackCamera->
            if(data==null||callbackCamera!==active.camera||generation.get()!=token)return@setPreviewCallbackWithBuffer
            val now=SystemClock.elapsedRealtime()
            // Decode at most one frame every 140 ms.
            if(now>=nextDecodeAt){
                nextDecodeAt=now+140
                val text=decoder.decode(data,width,height)
                if(text!=null&&runCatching{parseQr(text)}.isSuccess){
                    active.releaseCamera(); post{if(generation.get()==token){requested=false;onCode(text)}}; return@setPreviewCallbackWithBuffer
                }
                // invalid remembers the last rejected text, so the hint is posted once for each
                // new unparseable code.
                if(text!=null&&text!=invalid){invalid=text; post{if(generation.get()==token)onMessage("Scan a Good Old Cam pairing code from Add Phone on Windows.",false)}}
            }
            if(callbackCamera===active.camera&&generation.get()==token)callbackCamera.addCallbackBuffer(data)
        }
    }

    /**
     * Scales the view around its centre so the preview fills it without stretching. For example,
     * ratio 0.75 in a 1080x1920 view (0.5625) gives correction 1.333, so x = 1.333 and y = 1, and
     * the sides are cropped.
     */
    private fun cropPreview() {
        if (previewRatio <= 0f || width == 0 || height == 0) return
        val view = width.toFloat() / height
        val correction = previewRatio / view
        val x = max(1f, correction)
        val y = max(1f, 1f / correction)
        setTransform(Matrix().apply { setScale(x, y, width / 2f, height / 2f) })
    }

    /**
     * The thread starts in init so its looper exists when the handler is created.
     */
    private class ScannerWorker : HandlerThread("Good Old Cam QR") {
        @Suppress("DEPRECATION")
        var camera: Camera? = null
        val handler: Handler
        init { start(); handler = Handler(looper) }
        @Suppress("DEPRECATION")
        fun releaseCamera() {
            camera?.let {
                runCatching{it.setPreviewCallbackWithBuffer(null)}
                runCatching{it.stopPreview()}
                runCatching{it.release()}
            }
            camera = null
        }
    }
}
