package app.belvito.camera.service

import app.belvito.camera.api.running
import app.belvito.camera.camera.CaptureSize
import app.belvito.camera.camera.LensInfo
import app.belvito.camera.protocol.Profile

// Marks the camera as running once the started lens and capture size still match the current request.
internal fun CamForegroundService.applyLiveLens(
    lens: LensInfo,
    requestedSize: CaptureSize?,
    profile: Profile,
) {
    // A start for a lens or size that has changed since the request is ignored.
    if (active == null || zoomLens != lens.index || state.value.captureSize != requestedSize) return
    actual = profile
    // Once running, a later failure no longer restores the previous selection.
    restoreOnFailure = null
    ui.running(profile, lens.index)
    report()
}
