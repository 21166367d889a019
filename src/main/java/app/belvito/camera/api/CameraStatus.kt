package app.belvito.camera.api

import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.TransportKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal fun MutableStateFlow<CamUiState>.connected(kind: TransportKind, host: String) = update {
    it.copy(transportKind = kind, peerHost = host)
}

/**
 * Going live also clears any earlier error message.
 */
internal fun MutableStateFlow<CamUiState>.running(profile: Profile, lens: Int) = update {
    it.copy(connectionState = ConnectionState.Live, errorMessage = null, lensIndex = lens,
        width = profile.width, height = profile.height, fps = profile.fps, videoKbps = profile.bitrateKbps)
}

internal fun MutableStateFlow<CamUiState>.preview(attached: Boolean) = update {
    it.copy(previewAttached = attached)
}

/**
 * captureActive follows the blackout flag rather than whether the stream is live.
 */
internal fun MutableStateFlow<CamUiState>.requested(profile: Profile, blackout: Boolean, previewAttached: Boolean) = update {
    it.copy(captureActive = blackout, previewAttached = previewAttached, activeProfile = profile)
}

/**
 * preserveStatus keeps the current connectionState, such as Error. Transport, peer and stream
 * figures are always reset, with the dimensions set to zero.
 */
internal fun MutableStateFlow<CamUiState>.ended(preserveStatus: Boolean) = update {
    it.copy(connectionState = if (preserveStatus) it.connectionState else ConnectionState.Disconnected,
        transportKind = null, peerHost = "", captureActive = false,
        width = 0, height = 0, fps = 0, videoKbps = 0)
}
