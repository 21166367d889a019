package app.belvito.camera.service

import android.os.SystemClock

import app.belvito.camera.camera.newerZoomSequence
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.protocol.Control

import kotlinx.coroutines.flow.update

// Records a zoom the camera applied for the current lens, shows it unless a local gesture is in
// progress, and logs (at most once a second) and schedules a report when it changed.
internal fun CamForegroundService.applyZoomAck(
    lens: Int,
    control: Control,
    ratio: Float,
) {
    if (active == null || zoomLens != lens) return
    val advanced = newerZoomSequence(control.controlSeq, appliedSeq)
    // Computed before confirm, which may update the confirmed ratio.
    val zoomChanged = advanced || zoomRequest.confirmed != ratio
    if (!zoomRequest.confirm(control.zoomSession, control.zoom, control.controlSeq, ratio)) return
    // appliedSeq only moves to a newer sequence, never backward.
    if (advanced) appliedSeq = control.controlSeq
    active?.let { session -> acknowledgements[session] = appliedSeq }
    // Skipped while a local gesture owns the displayed ratio.
    if (gesture.acceptsRemote(SystemClock.elapsedRealtime())) {
        ui.update { it.copy(currentZoom = ratio) }
    }
    if (zoomChanged) {
        val now = SystemClock.elapsedRealtime()
        // Logs at most once per second, but every change still schedules a report; changes at 0,
        // 400 and 1100 ms log twice.
        if (now - lastZoomLog >= 1000L) {
            val events = PCamLog.events
            if (events.enabled(Tag.Cam, Level.DEBUG)) {
                events.write(Tag.Cam, Level.DEBUG, "Applied zoom=$ratio lensIndex=$lens controlSeq=${appliedSeq.toUInt()}")
            }
            lastZoomLog = now
        }
        scheduleZoomReport()
    }
}
