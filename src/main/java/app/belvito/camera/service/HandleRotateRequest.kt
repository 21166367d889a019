package app.belvito.camera.service

import app.belvito.camera.transport.Peer

/**
 * Rotates clockwise only for the active peer, and never while PC control is locked.
 */
internal fun CamForegroundService.handleRotateRequest(peer: Peer) {
    // Ignore stale callbacks and remote requests while PC has control locked.
    if (active !== peer || state.value.pcControlLocked) return
    rotateCameraClockwise()
}
