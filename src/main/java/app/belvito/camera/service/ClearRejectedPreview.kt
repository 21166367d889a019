package app.belvito.camera.service

import android.view.Surface

import kotlinx.coroutines.flow.update

// Forgets a preview surface the camera rejected, if it is still the current one.
internal fun CamForegroundService.clearRejectedPreview(surface: Surface) {
    // Identity check, so a late rejection cannot clear a newer surface.
    if (preview === surface) {
        preview = null
        ui.update { it.copy(previewAttached = false, previewUnavailable = true) }
    }
}
