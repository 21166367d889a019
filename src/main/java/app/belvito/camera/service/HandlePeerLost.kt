package app.belvito.camera.service

import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.transport.Endpoint
import app.belvito.camera.transport.Peer

internal fun CamForegroundService.handlePeerLost(
    endpoint: Endpoint,
    peer: Peer,
    reason: String,
) {
    // Ignore stale callbacks after a replacement peer has already won this route.
    if (peers[endpoint.kind] !== peer) return
    // Log which transport was lost and why.
    val events = PCamLog.events
    if (events.enabled(Tag.Net, Level.WARN)) {
        events.write(Tag.Net, Level.WARN, "Peer lost transport=${endpoint.kind} reason=$reason")
    }
    // Drop everything tied to this peer.
    peers.remove(endpoint.kind)
    // These maps are keyed by the peer object, so the lost peer's entries are removed along with
    // its route.
    controls.remove(peer)
    acknowledgements.remove(peer)
    // Select a fallback route if one remains; otherwise fail with the reason.
    select()
    // Checked after select(), so fail runs only when no transport is left to fall back on.
    if (peers.isEmpty()) fail(reason)
}
