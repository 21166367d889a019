package app.belvito.camera.service

import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.protocol.Ack
import app.belvito.camera.protocol.Control
import app.belvito.camera.transport.Endpoint
import app.belvito.camera.transport.Peer

/**
 * Handles a hello acknowledgement; only lens and profile are taken from it.
 */
internal fun CamForegroundService.handleHelloAck(
    endpoint: Endpoint,
    peer: Peer,
    ack: Ack,
) {
    // Ignore callbacks from a peer that was replaced.
    if (peers[endpoint.kind] !== peer) return
    // Log the acknowledged profile and lens for this transport.
    val events = PCamLog.events
    // Guarded so the message string is only built when INFO is enabled.
    if (events.enabled(Tag.Net, Level.INFO)) {
        events.write(Tag.Net, Level.INFO, "HelloAck transport=${endpoint.kind} target=${ack.profile} lensIndex=${ack.lens}")
    }
    // Keep this peer's other control fields and take lens and profile from the ack.
    controls[peer] = (controls[peer] ?: Control()).copy(
        lens = ack.lens, // Apply the lens reported by the peer.
        profile = ack.profile, // Retain the wire profile reported by the peer.
    )
    // Runs after the control is stored, so select() sees the acknowledged lens and profile.
    select()
}
