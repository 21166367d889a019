package app.belvito.camera.service

import app.belvito.camera.transport.Peer

internal fun CamForegroundService.handleTorchRequest(
    peer: Peer,
    wireLensIndex: Int,
    enabled: Boolean,
) {
    // Ignore old route callbacks before using a wire index from the new profile.
    if (active !== peer) return
    // Match the request to a currently open lens; do not guess another sensor.
    val state = this.state.value
    // Maps the peer's wire index to a local lens index; an out-of-range index gives null.
    val lensIndex = wireLenses.getOrNull(wireLensIndex)
    if (state.pcControlLocked || lensIndex == null || lensIndex != state.activeLensIndex) {
        // Rejected requests call report() and leave the torch unchanged.
        report()
        return
    }
    setTorch(enabled)
}
