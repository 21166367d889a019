package app.belvito.camera.api

import app.belvito.camera.camera.CaptureSize
import app.belvito.camera.camera.LensInfo
import app.belvito.camera.camera.ZoomRange
import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.settings.CamSettings
import app.belvito.camera.transport.DiscoveredPc

/**
 * Everything the UI needs to render, as one immutable snapshot.
 */
data class CamUiState(
    val connectionState: ConnectionState = ConnectionState.Disconnected,
    val activeTransport: TransportKind? = null,
    val connectedHostName: String = "",
    val discoveredHosts: List<DiscoveredPc> = emptyList(),
    val usbAvailable: Boolean = false,
    val debugUsbOnly: Boolean = false,

    val availableLenses: List<LensInfo> = emptyList(),
    val activeLensIndex: Int = 0,
    val torchEnabled: Boolean = false,
    val audioMuted: Boolean = true,
    val pcControlLocked: Boolean = false,
    val remoteScreenSaverRequested: Boolean = false,
    val previewAttached: Boolean = false,
    val previewUnavailable: Boolean = false,

    val currentWidth: Int = 0,
    val currentHeight: Int = 0,
    val currentFps: Int = 0,
    val currentBitrateKbps: Int = 0,
    val requestedProfile: Profile = Profile(),

    val batteryPercent: Int = 0,
    val isCharging: Boolean = false,
    val batteryTempC: Float = 0f,
    val thermalWarning: Boolean = false,

    val settings: CamSettings = CamSettings(),
    val batteryExemptionGranted: Boolean = false,
    val oemBlocksLockedCamera: Boolean = false,
    val error: String? = null,
    // Zoom values of the active lens, without its base magnification.
    val minZoom: Float = 1.0f,
    val maxZoom: Float = 1.0f,
    val currentZoom: Float = 1.0f,
    val captureSize: CaptureSize? = null,
    // Identifies the current zoom operation; compared by sameZoomTarget.
    val zoomSession: Long = 0
) {
    /**
     * Lens-relative range used by lensZoom and sliderProgress. Mixing it with displayed values
     * would offset them by the base magnification.
     */
    val zoomRange: ZoomRange get() = ZoomRange(minZoom, maxZoom)
    /**
     * Falls back to 1 when no lens matches activeLensIndex, such as an empty list or an
     * out-of-range index. Displayed values then equal lens values.
     */
    private val baseMagnification: Float
        get() = availableLenses.getOrNull(activeLensIndex)?.baseMagnification ?: 1f

    // Displayed values carry the active lens's base magnification.
    val displayedZoom: Float get() = currentZoom * baseMagnification
    /**
     * With minZoom 1, maxZoom 10 and base 0.5, this gives 0.5 to 5.
     */
    val displayedZoomRange: ZoomRange
        get() = ZoomRange(minZoom * baseMagnification, maxZoom * baseMagnification)

    /**
     * Converts a displayed magnification back to lens zoom before passing it through
     * zoomRange.clamp. With base 0.5, a displayed 2.0 becomes 4.0.
     */
    fun lensZoom(magnification: Float): Float =
        zoomRange.clamp(magnification / baseMagnification)

    // Position for the slider thumb, derived from the current zoom.
    val sliderProgress: Float get() = zoomRange.progress(currentZoom)

    // Range presets plus the range minimum and the lens's base magnification,
    // limited to the displayed range, without duplicates and in ascending order.
    val zoomPresets: List<Float>
        get() {
            val range = displayedZoomRange
            // distinct drops the repeat when the displayed minimum equals the base magnification,
            // which happens when minZoom is 1.
            return (range.presets + range.min + baseMagnification)
                .filter { it in range.min..range.max }
                .distinct()
                .sorted()
        }

    /**
     * True when [other] refers to the same zoom session on the same lens.
     */
    fun sameZoomTarget(other: CamUiState) =
        zoomSession == other.zoomSession && activeLensIndex == other.activeLensIndex
}
