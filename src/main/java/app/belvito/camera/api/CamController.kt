/*
 * Declares the interface through which UI code drives the camera preview, stream connections,
 * zoom, lens and capture settings, and observes one state flow. Most members are abstract; the
 * zoom helpers are default methods that derive a target ratio from the current state and pass it
 * to setZoom.
 */
package app.belvito.camera.api

import android.content.Intent
import android.view.Surface
import app.belvito.camera.camera.CaptureSize
import app.belvito.camera.settings.CamSettings
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import kotlinx.coroutines.flow.StateFlow

/** Control surface the UI uses to drive the camera and the stream. */
interface CamController {
    /**
     * The default zoom helpers below read this flow's current value each time they run.
     */
    val state: StateFlow<CamUiState>
    fun setPreviewSurface(surface: Surface?)
    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    fun connectFromQr(qrPayload: String)
    fun connectWifi(host: String, port: Int)
    fun connectUsbTether(host: String, port: Int, token: String = "")
    fun startUsbStream()
    fun stopStream()
    fun setTorch(enabled: Boolean)
    fun setZoom(zoomRatio: Float, isDragging: Boolean)
    fun setExactZoom(zoomRatio: Float)
    /**
     * Slider progress becomes a ratio through the zoomRange held in the state at call time.
     */
    fun setZoomBySlider(progress: Float, isDragging: Boolean) = setZoom(state.value.zoomRange.ratio(progress), isDragging)
    /**
     * Multiplies the current zoom by the pinch scale, so 2.0 at scale 1.5 requests 3.0. No
     * clamping happens here.
     */
    fun onPinchZoom(scaleFactor: Float) = setZoom(state.value.currentZoom * scaleFactor, isDragging = true)
    fun resetZoom() = setZoom(1f, isDragging = false)
    fun stepZoom(deltaSign: Int) {
        val current = state.value
        // Steps in the displayed zoom scale, then converts back with lensZoom. Both conversions
        // use the same state snapshot.
        setZoom(current.lensZoom(current.displayedZoomRange.step(current.displayedZoom, deltaSign)), isDragging = false)
    }
    fun switchLens(index: Int)
    fun rotateCameraClockwise()
    fun setCaptureSize(size: CaptureSize?)
    fun setAudioMuted(muted: Boolean)
    fun updateSettings(transform: (CamSettings) -> CamSettings)
    fun setKeepScreenOnOverlayActive(active: Boolean)
    fun setPcControlLocked(locked: Boolean)
    fun buildBatteryExemptionIntent(): Intent
    fun buildOemBatterySettingsIntent(): Intent

    /** Re-evaluates runtime camera access; does nothing by default. */
    fun refreshCameraAccess() {}
}
