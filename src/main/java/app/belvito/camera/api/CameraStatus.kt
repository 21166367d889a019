/*
 * Extension helpers that each apply one copy to the shared CamUiState flow. Each helper groups the
 * fields that change together on connect, going live, preview attach, a request or the end of a
 * stream. Because update retries its copy when another writer races it, concurrent callers do not
 * overwrite each other's fields.
 */
package app.belvito.camera.api

import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.TransportKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal fun MutableStateFlow<CamUiState>.connected(kind: TransportKind, host: String) = update {
    it.copy(activeTransport = kind, connectedHostName = host)
}

internal fun MutableStateFlow<CamUiState>.running(profile: Profile, lens: Int) = update {
    // Going live also clears any earlier error and records the width, height, fps and bitrate of
    // the profile in use.
    it.copy(connectionState = ConnectionState.Live, error = null, activeLensIndex = lens,
        currentWidth = profile.width, currentHeight = profile.height, currentFps = profile.fps, currentBitrateKbps = profile.bitrateKbps)
}

internal fun MutableStateFlow<CamUiState>.preview(attached: Boolean) = update {
    it.copy(previewAttached = attached)
}

/**
 * remoteScreenSaverRequested follows the blackout flag rather than whether the stream is live.
 */
internal fun MutableStateFlow<CamUiState>.requested(profile: Profile, blackout: Boolean, previewAttached: Boolean) = update {
    it.copy(remoteScreenSaverRequested = blackout, previewAttached = previewAttached, requestedProfile = profile)
}

internal fun MutableStateFlow<CamUiState>.ended(preserveStatus: Boolean) = update {
    // With preserveStatus true the state stays as it was, for example Error or PausedByLock.
    // Transport, host and stream figures are still reset to empty and zero.
    it.copy(connectionState = if (preserveStatus) it.connectionState else ConnectionState.Disconnected,
        activeTransport = null, connectedHostName = "", remoteScreenSaverRequested = false,
        currentWidth = 0, currentHeight = 0, currentFps = 0, currentBitrateKbps = 0)
}
