package app.belvito.camera.transport

import app.belvito.camera.protocol.TransportKind
import java.net.URI
import java.net.URLDecoder

const val DEFAULT_PORT = 27480

/** Parse a pairing QR URI into an endpoint. */
fun parseQr(text: String, usbOnly: Boolean = false): Endpoint {
    val uri = URI(text)
    require(uri.scheme == "belvito" && uri.authority == "pair")
    val values = mutableMapOf<String, String>()
    for (field in (uri.rawQuery ?: "").split('&')) {
        val part = field.split('=', limit = 2)
        // Each field needs an '=' and a name not seen before, because put returns the earlier
        // value for a repeat. An empty query splits to one blank field and fails here.
        require(part.size == 2 && values.put(part[0], URLDecoder.decode(part[1], "UTF-8")) == null)
    }
    val kind = when (values["transport"]) {
        // With no transport field, the mode decides the kind.
        null -> if (usbOnly) TransportKind.UsbTether else TransportKind.Wifi
        "usb" -> TransportKind.UsbTether
        "wifi" -> TransportKind.Wifi
        else -> throw IllegalArgumentException("Unknown pairing method")
    }
    if (usbOnly) require(kind == TransportKind.UsbTether) {
        "Select Pair over USB in Good Old Cam and scan its USB code."
    }
    // A missing host or port throws NoSuchElementException, and a non-numeric port throws
    // NumberFormatException. Endpoint's init then checks the ranges.
    return Endpoint(values.getValue("host"), values.getValue("port").toInt(), values["token"] ?: "", kind)
}
