// Stand-in for the phone's Camera2 capture pipeline: an open camera's capture session that, while a
// repeating request is set, renders frames into the encoder surfaces it targets and reports capture
// results, at the request's frame rate.
package app.belvito.camera.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

/** Adds createCaptureSessionByOutputConfigurations to Robolectric's camera device. */
@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class StubCameraDevice : ShadowCameraDeviceImpl() {
    @RealObject private lateinit var device: CameraDeviceImpl

    @Implementation
    fun createCaptureSessionByOutputConfigurations(
        outputs: List<OutputConfiguration>, callback: CameraCaptureSession.StateCallback, handler: Handler?,
    ) {
        // A null handler falls back to the main looper when the calling thread has none, whereas
        // the real CameraDevice throws IllegalArgumentException in that case.
        val h = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
        device.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, { h.post(it) }, callback))
    }

    /** Closing the camera ends its repeating request. */
    @Implementation
    override fun close() {
        super.close()
        StubCaptureSession.stopDevice(device)
    }
}

/** The capture session: repeating requests become a frame stream; single captures one frame. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StubCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    private val closed = AtomicBoolean()
    private var stream: Stream? = null

    private val device get() = ReflectionHelpers.getField<CameraDevice>(session, "mDeviceImpl")

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        repeat(request, callback, poster(handler))

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        repeat(request, callback) { executor.execute(it); true }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        checkOpen()
        val s = Stream(this, device, request, callback, poster(handler))
        s.post { s.frame() }
        return s.sequence
    }

    @Implementation
    fun stopRepeating() { checkOpen(); stopStream() }

    @Implementation
    fun abortCaptures() { checkOpen(); stopStream() }

    @Implementation
    override fun close() {
        stopStream()
        if (closed.compareAndSet(false, true)) super.close()
    }

    private fun repeat(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, post: (Runnable) -> Boolean): Int {
        checkOpen()
        val s = Stream(this, device, request, callback, post)
        synchronized(streams) {
            // A camera runs one repeating request at a time: a new one replaces any earlier one.
            streams.filter { it.device === s.device }.forEach { it.stop() }
            stream = s; streams += s
        }
        s.start()
        return s.sequence
    }

    private fun stopStream() = synchronized(streams) { stream?.stop(); stream = null }

    private fun checkOpen() = check(!closed.get()) { "Session has been closed; further changes are illegal." }

    private fun poster(handler: Handler?): (Runnable) -> Boolean {
        // A thread without a looper gets the main looper here, whereas the real session throws
        // IllegalArgumentException for a null handler on such a thread.
        val h = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
        return { h.post(it) }
    }

    internal class Stream(
        private val owner: StubCaptureSession, val device: CameraDevice, private val request: CaptureRequest,
        private val callback: CameraCaptureSession.CaptureCallback?, val post: (Runnable) -> Boolean,
    ) {
        val sequence = sequences.incrementAndGet()
        private val stopped = AtomicBoolean()
        private val pending = AtomicBoolean()
        private var tick: ScheduledFuture<*>? = null
        private var frameNumber = 0L
        /**
         * Frames are timed at the upper bound of the AE target range, or at 30 per second when the
         * range is absent or not positive, whereas a real camera may run anywhere inside the
         * range; a range of 15 to 24 gives a period of 1/24 s in start.
         */
        val fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper?.takeIf { it > 0 } ?: 30

        val alive get() = !stopped.get() && !owner.closed.get() && !deviceClosed(device) && device !in PhoneDevices.disconnected

        fun start() {
            tick = ticker.scheduleAtFixedRate({ pump() }, 0, 1_000_000_000L / fps, TimeUnit.NANOSECONDS)
        }

        fun stop() { stopped.set(true); tick?.cancel(false); synchronized(streams) { streams.remove(this) } }

        /** Posts one frame to the request's thread unless the previous one is still waiting there. */
        fun pump() {
            if (!alive) return stop()
            if (pending.compareAndSet(false, true) && !post { pending.set(false); if (alive) frame() }) stop()
        }

        fun post(r: Runnable) = post.invoke(r)

        fun frame() {
            val ts = System.nanoTime()
            val n = frameNumber++
            callback?.onCaptureStarted(owner.session, request, ts, n)
            // Only targets that are StubMediaCodec input surfaces receive a frame; any other
            // output surface gets nothing, whereas a real camera fills every target of the
            // request.
            for (target in request.targets) StubMediaCodec.bySurface[target]?.frame(ts / 1000)
            callback?.onCaptureCompleted(owner.session, request, result(ts, n))
        }

        /**
         * The result echoes the request's own settings, and AE and AWB report CONVERGED from the
         * first frame, whereas a real camera first passes through searching states.
         */
        private fun result(ts: Long, n: Long) = TotalCaptureResultBuilder.newBuilder().apply {
            fun <T> copy(from: CaptureRequest.Key<T>, to: CaptureResult.Key<T>) { request.get(from)?.let { set(to, it) } }
            copy(CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO)
            copy(CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE)
            copy(CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE)
            copy(CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE)
            copy(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, CaptureResult.CONTROL_AE_TARGET_FPS_RANGE)
            copy(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)
            copy(CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE)
            copy(CaptureRequest.LENS_FOCUS_DISTANCE, CaptureResult.LENS_FOCUS_DISTANCE)
            copy(CaptureRequest.SENSOR_SENSITIVITY, CaptureResult.SENSOR_SENSITIVITY)
            copy(CaptureRequest.SENSOR_EXPOSURE_TIME, CaptureResult.SENSOR_EXPOSURE_TIME)
            copy(CaptureRequest.COLOR_CORRECTION_GAINS, CaptureResult.COLOR_CORRECTION_GAINS)
            set(CaptureResult.SCALER_CROP_REGION, request.get(CaptureRequest.SCALER_CROP_REGION) ?: PhoneDevices.activeArray(device.id))
            set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            val af = request.get(CaptureRequest.CONTROL_AF_MODE)
            set(CaptureResult.CONTROL_AF_STATE, if (af == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO || af == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED else CaptureResult.CONTROL_AF_STATE_INACTIVE)
            set(CaptureResult.FLASH_STATE, when {
                !PhoneDevices.hasFlash(device.id) -> CaptureResult.FLASH_STATE_UNAVAILABLE
                request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH -> CaptureResult.FLASH_STATE_FIRED
                else -> CaptureResult.FLASH_STATE_READY
            })
            set(CaptureResult.SENSOR_TIMESTAMP, ts)
            setSequenceId(sequence)
        }.build().also {
            ReflectionHelpers.setField(CaptureResult::class.java, it, "mRequest", request)
            ReflectionHelpers.setField(CaptureResult::class.java, it, "mFrameNumber", n)
            ReflectionHelpers.setField(CaptureResult::class.java, it, "mCameraId", device.id)
        }
    }

    internal companion object {
        private val sequences = java.util.concurrent.atomic.AtomicInteger()
        private val ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "phone-camera-frames").apply { isDaemon = true } }
        /** Running repeating requests, all sessions. */
        val streams = mutableListOf<Stream>()

        fun deviceClosed(device: CameraDevice): Boolean =
            ReflectionHelpers.getField(Shadow.extract<ShadowCameraDeviceImpl>(device), "closed")

        fun stopAll() = synchronized(streams) { streams.toList().forEach { it.stop() } }

        fun stopDevice(device: CameraDevice) = synchronized(streams) { streams.filter { it.device === device }.forEach { it.stop() } }

    }
}
