package app.belvito.camera.ui

import java.net.URI
import java.net.URISyntaxException

@Throws(URISyntaxException::class)
fun parseManualAddress(address: String): URI {
    // Rejects path, query, fragment and user-info characters, so only host[:port] can get through.
    require(address.isNotBlank() && address.none { it.isWhitespace() || it in "/?#@" })
    // Accept a bare IPv6 literal as well as the bracketed host:port form.
    val authority = if (address.count { it == ':' } > 1 && !address.startsWith('[')) "[$address]"
    else address
    // URI parses a dangling colon as an address without a port.
    require(!authority.endsWith(':'))
    // The tcp scheme is only used to make URI parse a host and port.
    val uri = URI("tcp://$authority")
    // A port of -1 means none was given. A host that fails to parse leaves host null.
    require(!uri.host.isNullOrBlank() && (uri.port == -1 || uri.port in 1..65535))
    return uri
}
