package app.belvito.camera.service

import kotlinx.coroutines.delay

// Sends the queued zoom report after the given wait.
internal suspend fun CamForegroundService.runZoomReport(waitMs: Long) {
    // Cancellation during the wait leaves queuedReport set and sends nothing.
    delay(waitMs)
    queuedReport = null
    report()
}
