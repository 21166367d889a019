package app.belvito.camera.service

import android.os.SystemClock

import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Handles a camera failure. Unless the phone closed its camera because the screen locked, a saved
// previous selection is restored. Otherwise the camera is marked stopped, and the session fails if
// the same peer is still active shortly afterwards.
internal suspend fun CamForegroundService.reportFailure(
    disconnected: Boolean,
    message: String,
) {
    // With no active session there is nothing to restore or fail.
    if (active == null) return
    // Only a disconnect can count as a screen-lock closure.
    val lockoutFailure = disconnected &&
        screen.oemLockout(
            SystemClock.elapsedRealtime(),
            state.value.settings.allowStreamingWhenLocked,
        )
    val events = PCamLog.events
    if (events.enabled(Tag.Svc, Level.WARN)) {
        events.write(Tag.Svc, Level.WARN, "Camera failure disconnected=$disconnected oemBlocksLockedCamera=$lockoutFailure reason=$message")
    }
    actual = null
    // Taken and cleared first, so a pending restore runs at most once per change.
    val rebuild = restoreOnFailure
    restoreOnFailure = null
    if (!lockoutFailure && rebuild != null) {
        ui.update {
            it.copy(
                error = "Camera change failed: $message. Restoring the previous view.",
                captureSize = rebuild.size,
            )
        }
        applyPhoneLens(rebuild.lens, rebuild.zoom)
        return
    }
    ui.update {
        it.copy(
            currentWidth = 0,
            currentHeight = 0,
            currentFps = 0,
            currentBitrateKbps = 0,
            oemBlocksLockedCamera = lockoutFailure,
        )
    }
    report()
    // Captured before the wait; if another session replaces it within 100 ms, this failure is
    // dropped.
    val failedSession = active
    delay(100L)
    if (active === failedSession) {
        fail(if (lockoutFailure) "This phone stops its camera when the screen locks" else message)
    }
}
