package app.belvito.camera.transport

/** A PC found by mDNS discovery. */
data class DiscoveredPc(val name: String, val ip: String, val port: Int)
