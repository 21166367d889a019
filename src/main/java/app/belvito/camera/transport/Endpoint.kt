package app.belvito.camera.transport

import app.belvito.camera.protocol.TransportKind

data class Endpoint(
    val host: String,
    val port: Int,
    val token: String = "",
    /** Pairing method from the QR code; never inferred from the address here. */
    val kind: TransportKind = TransportKind.Wifi,
) {
    init {
        require(host.isNotBlank() && host.none(Char::isWhitespace))
        require(port in 1..65535)
        require(token.toByteArray().size <= 64 && '\u0000' !in token)
    }
}
