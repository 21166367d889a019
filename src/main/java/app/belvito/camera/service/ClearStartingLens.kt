package app.belvito.camera.service

import app.belvito.camera.camera.LensInfo

import kotlinx.coroutines.flow.update

// Clears the running profile when the current lens starts again after having been live.
internal fun CamForegroundService.clearStartingLens(lens: LensInfo) {
    if (active == null || zoomLens != lens.index) return
    // Returns early if the lens was never live, so a first start sends no extra report.
    if (actual == null) return
    actual = null
    ui.update {
        it.copy(
            currentWidth = 0,
            currentHeight = 0,
            currentFps = 0,
            currentBitrateKbps = 0,
        )
    }
    report()
}
