/*
 * Tests three address parsers against fixed inputs: parseQr turns pairing links into an Endpoint,
 * parseManualAddress turns typed text into a host and port, and the Endpoint constructor checks
 * its own fields. Each test compares accepted inputs with exact expected values. It then runs a
 * list of malformed inputs through the shared rejects helper, which passes only when the call
 * throws. The tests share no state.
 */
package app.belvito.camera.rules

import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.transport.Endpoint
import app.belvito.camera.transport.parseQr
import app.belvito.camera.ui.parseManualAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class AddressTest {
    /**
     * Endpoint equality compares host, port, token and transport kind together; a link with no
     * transport parameter and no usbOnly flag comes out as Wifi.
     */
    @Test fun qrLinks() {
        assertEquals(Endpoint("192.168.1.20", 27480, "abc", TransportKind.Wifi),
            parseQr("belvito://pair?host=192.168.1.20&port=27480&token=abc"))
        // Values are URL-decoded; the token is optional; field order does not matter.
        assertEquals(Endpoint("fe80::1", 5000, "a+b c/", TransportKind.UsbTether),
            parseQr("belvito://pair?port=5000&transport=usb&host=fe80%3A%3A1&token=a%2Bb+c%2F"))
        assertEquals(TransportKind.Wifi, parseQr("belvito://pair?host=h&port=1&transport=wifi").kind)
        // Pair over USB: no transport means USB, an explicit usb is fine, wifi is refused.
        assertEquals(TransportKind.UsbTether, parseQr("belvito://pair?host=h&port=1", usbOnly = true).kind)
        assertEquals(TransportKind.UsbTether, parseQr("belvito://pair?host=h&port=1&transport=usb", usbOnly = true).kind)
        // Each pair is a link and its usbOnly flag. The first entry shows that an explicit wifi
        // transport is refused when usbOnly is true. The other links fail on scheme, path, user
        // info, missing slashes, a repeated or valueless parameter, a missing host or port, port
        // 0, a space in the host, or a bad percent escape.
        listOf(
            "belvito://pair?host=h&port=1&transport=wifi" to true, "belvito://pair?host=h&port=1&transport=bt" to false,
            "http://pair?host=h&port=1" to false, "belvito://pairing?host=h&port=1" to false,
            "belvito://user@pair?host=h&port=1" to false, "belvito:pair?host=h&port=1" to false, "belvito://pair" to false,
            "belvito://pair?host=h&port=1&host=evil" to false, "belvito://pair?host=h&port=1&flag" to false,
            "belvito://pair?port=1" to false, "belvito://pair?host=h" to false, "belvito://pair?host=h&port=0" to false,
            "belvito://pair?host=a%20b&port=1" to false, "belvito://pair?host=h&port=1&token=%ZZ" to false, "not a uri" to false,
        ).forEach { (link, usbOnly) -> rejects(link) { parseQr(link, usbOnly) } }
    }

    @Test fun manualAddresses() {
        // Reduces the result to a host and port pair, so each case needs only one equality check.
        fun parse(text: String) = parseManualAddress(text).let { it.host to it.port }
        // A port of -1 means no port was typed.
        assertEquals("192.168.1.20" to -1, parse("192.168.1.20"))
        assertEquals("pc.local" to 8080, parse("pc.local:8080"))
        assertEquals("pc" to 65535, parse("pc:65535"))
        // Unbracketed IPv6 text is taken whole as the host and returned in brackets, with no port.
        assertEquals("[fe80::1]" to -1, parse("fe80::1"))
        assertEquals("[::1]" to -1, parse("::1"))
        // A port can follow an IPv6 host only in the bracketed form.
        assertEquals("[fe80::1]" to 27480, parse("[fe80::1]:27480"))
        assertEquals("[2001:db8::2]" to -1, parse("[2001:db8::2]"))
        // Rejected texts cover blank input, spaces, a path, query, fragment or user info, a port
        // that is empty, zero, out of range or not a number, an underscore, an unbalanced bracket
        // and a missing host.
        listOf(
            "", "   ", "pc local", "pc/path", "pc?x=1", "pc#frag", "user@pc", "pc:", "[fe80::1]:", "pc:0", "pc:65536",
            "pc:abc", "pc_name", "fe80::1]:80", ":80",
        ).forEach { text -> rejects("manual '$text'") { parseManualAddress(text) } }
    }

    @Test fun endpointChecks() {
        // The token limit counts UTF-8 bytes, not characters: 32 copies of é at two bytes each
        // make exactly 64.
        assertEquals(64, Endpoint("h", 1, "é".repeat(32)).token.toByteArray().size)
        Endpoint("h", 65535, "t".repeat(64))
        // The index in each failure message points into this list: empty, blank, spaced or newline
        // hosts, ports outside 1..65535, tokens over 64 bytes and a NUL in the token.
        listOf<() -> Endpoint>(
            { Endpoint("", 1) }, { Endpoint("  ", 1) }, { Endpoint("a b", 1) }, { Endpoint("pc\n", 1) },
            { Endpoint("h", 0) }, { Endpoint("h", 65536) }, { Endpoint("h", -1) },
            { Endpoint("h", 1, "t".repeat(65)) }, { Endpoint("h", 1, "é".repeat(33)) }, { Endpoint("h", 1, "a\u0000") },
        ).forEachIndexed { i, make -> rejects("endpoint #$i") { make() } }
    }
}
