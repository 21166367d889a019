/*
 * Turns a TextureView into the camera preview target by handing the controller a Surface built on
 * its SurfaceTexture. It does this only while a lens is set and the monitor is enabled.
 * `configure` can run before or after the texture exists, and attachment then happens there or in
 * `onSurfaceTextureAvailable`. The surface is dropped when the buffer size changes, when the
 * monitor is disabled, or when the texture is destroyed. On each layout or lens change,
 * `applyTransform` rotates and letterboxes the buffer into the view. `firstFrame` fires once for
 * each attachment, on the first frame drawn after it.
 */
package app.belvito.camera.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import app.belvito.camera.api.CamController
import app.belvito.camera.camera.LensInfo

/**
 * Owns one monitor preview surface. Attachment is tied to both SurfaceTexture
 * lifetime and enablement.
 */
internal class MonitorPreview(
    context: Context,
    private val controller: CamController,
    private val firstFrame: () -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var lens: LensInfo? = null
    private var enabledForMonitor = false
    private var rotationDegrees = 0
    /**
     * Non-null exactly while the controller holds this surface; at most one exists at a time.
     */
    private var attachedSurface: Surface? = null
    var hasFrame = false
        private set

    init {
        // Non-opaque, so whatever is behind the view shows through until frames are drawn.
        isOpaque = false
        surfaceTextureListener = this
    }

    fun configure(next: LensInfo?, enabled: Boolean, rotation: Int = 0) {
        // Repeated identical calls return early, so they never tear down a working surface.
        if (next == lens && enabled == enabledForMonitor && rotation == rotationDegrees) return
        rotationDegrees = rotation
        // Also true when a lens first appears or goes away, since null never equals a real size.
        val bufferChanged = next?.previewWidth != lens?.previewWidth ||
            next?.previewHeight != lens?.previewHeight
        lens = next
        enabledForMonitor = enabled
        // The buffer size is set only in `attach`, so a new preview size needs a fresh surface.
        if (bufferChanged || !enabled) detach()
        if (enabled) surfaceTexture?.let { attach(it) }
        applyTransform()
    }

    private fun attach(surfaceTexture: SurfaceTexture) {
        val selectedLens = lens ?: return
        // Guards against a second attach while a surface is still handed out.
        if (!enabledForMonitor || attachedSurface != null) return
        surfaceTexture.setDefaultBufferSize(
            selectedLens.previewWidth, selectedLens.previewHeight,
        )
        Surface(surfaceTexture).also { surface ->
            attachedSurface = surface
            controller.setPreviewSurface(surface)
        }
    }

    private fun detach() {
        hasFrame = false
        val surface = attachedSurface ?: return
        attachedSurface = null
        // The controller lets go before the release, so it never holds a released surface.
        controller.setPreviewSurface(null)
        surface.release()
    }

    private fun applyTransform() {
        val selectedLens = lens ?: return
        if (width <= 0 || height <= 0) return
        val displayDegrees = when (display?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // May be negative, for example 90 − 270 = −180, but `% 180` still gives 0 for half turns
        // and ±90 for quarter turns.
        val visualRotation = rotationDegrees - displayDegrees
        val sensorSideways = selectedLens.rotation % 180 != 0
        val sensorWidth =
            if (sensorSideways) selectedLens.previewHeight.toFloat()
            else selectedLens.previewWidth.toFloat()
        val sensorHeight =
            if (sensorSideways) selectedLens.previewWidth.toFloat()
            else selectedLens.previewHeight.toFloat()
        val visualSideways = visualRotation % 180 != 0
        val visualWidth = if (visualSideways) sensorHeight else sensorWidth
        val visualHeight = if (visualSideways) sensorWidth else sensorHeight
        // Example: a 1920×1080 lens with rotation 90 gives a 1080×1920 sensor view; in a 1080×1080
        // view the scale is min(1, 0.5625) = 0.5625.
        val fitScale = minOf(width / visualWidth, height / visualHeight)
        val centerX = width / 2f
        val centerY = height / 2f
        val matrix = Matrix()
        // TextureView stretches the buffer to fill the view, so this first step restores the
        // buffer's pixel size around the center before rotating and fitting.
        matrix.setScale(sensorWidth / width, sensorHeight / height, centerX, centerY)
        matrix.postRotate(visualRotation.toFloat(), centerX, centerY)
        matrix.postScale(fitScale, fitScale, centerX, centerY)
        setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        attach(surface)
        applyTransform()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if (enabledForMonitor) {
            // Keeps the buffer at the lens size after a resize, because otherwise it could follow
            // the view's size.
            lens?.let { surface.setDefaultBufferSize(it.previewWidth, it.previewHeight) }
        }
        applyTransform()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        detach()
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // `detach` clears `hasFrame`, so the callback fires again after each new attachment.
        if (enabledForMonitor && attachedSurface != null && !hasFrame) {
            hasFrame = true
            firstFrame()
        }
    }
}
