package app.belvito.camera.service

import android.os.SystemClock

import app.belvito.camera.camera.newerZoomSequence
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.protocol.Control
import app.belvito.camera.transport.Endpoint
import app.belvito.camera.transport.Peer

import kotlinx.coroutines.flow.update

internal fun CamForegroundService.handleCameraControl(
    endpoint: Endpoint,
    peer: Peer,
    incoming: Control,
) {
    // Ignore callbacks from a peer that was replaced.
    if (peers[endpoint.kind] !== peer) return
    // Capture previous control before merging so lens/zoom changes can be compared.
    val previousControl = controls[peer] ?: Control()
    // Overlays the incoming zoom and sequence on the previous control; equality with incoming
    // means nothing else differs.
    val current = previousControl.copy(zoom = incoming.zoom, controlSeq = incoming.controlSeq)
    if (current != incoming) {
        // Log the command only when more than zoom and sequence changed.
        val events = PCamLog.events
        if (events.enabled(Tag.Cam, Level.INFO)) {
            // controlSeq is printed as unsigned 32-bit, so -1 shows as 4294967295.
            events.write(
                Tag.Cam,
                Level.INFO,
                "CameraControl flags=${incoming.flags} lens=${incoming.lens} " +
                    "exposureComp=${incoming.comp} iso=${incoming.iso} " +
                    "target=${incoming.profile} controlSeq=${incoming.controlSeq.toLong() and 0xffffffffL}",
            )
        }
    }
    // Trace every command's zoom and unsigned sequence.
    if (PCamLog.isVerboseTraceEnabled(Tag.Net)) {
        PCamLog.events.write(
            Tag.Net,
            Level.VERBOSE,
            "CameraControl zoom=${incoming.zoom} controlSeq=${incoming.controlSeq.toLong() and 0xffffffffL}",
        )
    }
    // Monotonic clock, compared with localLensUntil and the gesture window.
    val receivedAtMs = SystemClock.elapsedRealtime()
    // While PC control is locked only the profile is taken over.
    val state = this.state.value
    // A remote lens change arriving before localLensUntil is held back, keeping the local lens,
    // zoom and sequence.
    val lensChangedPending =
        receivedAtMs < localLensUntil && incoming.lens != previousControl.lens
    val storedControl = when {
        state.pcControlLocked -> previousControl.copy(profile = incoming.profile)
        lensChangedPending -> incoming.copy(
            zoom = previousControl.zoom,
            lens = previousControl.lens,
            controlSeq = previousControl.controlSeq,
        )
        else -> incoming
    }
    controls[peer] = storedControl
    // Only the active peer drives the camera; other peers just have their control recorded.
    if (active === peer) {
        // The requested lens differs from the one the current zoom belongs to.
        val lensChanged = zoomLens != null && wireLenses.getOrNull(storedControl.lens) != zoomLens
        // Legacy peers have no sequence, so zoom equality distinguishes generations.
        val newZoom = if (peer.legacyControls) {
            incoming.zoom != previousControl.zoom
        } else {
            newerZoomSequence(incoming.controlSeq, seenSeq)
        }
        // Always update the generation filter, including locked and stale commands.
        if (newZoom) seenSeq = incoming.controlSeq
        // Remote zoom applies only when new, unlocked, with no pending local lens, and either the
        // lens changed or the gesture accepts remote input now.
        if (newZoom && !state.pcControlLocked && !lensChangedPending &&
            (lensChanged || gesture.acceptsRemote(receivedAtMs))
        ) {
            zoomRequest.set(incoming.zoom, incoming.controlSeq)
            // Only a same-lens zoom is mirrored to the UI, clamped to zoomRange.
            if (!lensChanged) ui.update { it.copy(currentZoom = it.zoomRange.clamp(incoming.zoom)) }
        } else if (lensChanged) {
            // Stale zoom is ignored, but lens changes still install the default zoom.
            zoomRequest.set(1f, 0)
        }
        // Compared against the stored control, so a locked or held-back command that kept previous
        // fields counts as zoom-only.
        val onlyZoomChanged = previousControl.copy(zoom = storedControl.zoom, controlSeq = storedControl.controlSeq) == storedControl
        // If only zoom changed, request a zoom-only update; otherwise reconfigure the camera.
        if (lensChanged || !onlyZoomChanged || zoomLens == null) applyControl() else applyZoom()
    }
}
