package app.belvito.camera.rules

import app.belvito.camera.transport.LocalSubnet
import app.belvito.camera.transport.UsbTether
import org.junit.Assert.*
import org.junit.Test
import java.net.DatagramPacket
import java.net.InetAddress
import java.nio.ByteBuffer

class UsbTetherTest {
    private fun ip(text: String) = UsbTether.ipv4(text)
    private fun net(text: String, prefix: Int, usb: Boolean) = LocalSubnet(ip(text), prefix, usb)
    private val usb = net("192.168.42.129", 24, true)
    private val wifi = net("192.168.1.5", 24, false)

    @Test fun ipv4Parsing() {
        // Kotlin bytes are signed, so each one is masked with 0xff to get 192 and 168 back.
        assertEquals(listOf(192, 168, 42, 1), ip("192.168.42.1").address.map { it.toInt() and 0xff })
        // Up to three digits per part are allowed, so leading zeros are accepted and 000 reads as
        // 0.
        assertEquals("0.0.0.255", ip("000.0.0.255").hostAddress)
        // Rejected inputs have too few or too many parts, a part over 255, a sign, an empty part,
        // four digits, a trailing space, a host name or a non-ASCII digit.
        listOf("", "1.2.3", "1.2.3.4.5", "256.1.1.1", "1.2.3.-4", "+1.2.3.4", "1..3.4", "0001.2.3.4", "1.2.3.4 ", "pc.local", "١.2.3.4")
            .forEach { rejects("ipv4 '$it'") { ip(it) } }
    }

    @Test fun sourceForRouteChecks() {
        assertEquals(usb.address, UsbTether.sourceFor(ip("192.168.42.1"), listOf(wifi, usb)))
        // Without any USB subnet the message asks for tethering.
        val noUsb = runCatching { UsbTether.sourceFor(ip("192.168.1.20"), listOf(wifi)) }.exceptionOrNull()
        // The test needs both the exception type and the word tethering in the message.
        assertTrue("$noUsb", noUsb is IllegalArgumentException && "tethering" in noUsb.message.orEmpty())
        val rejected = mapOf(
            "peer on Wi-Fi only" to (ip("192.168.1.20") to listOf(wifi, usb)),
            "peer is our own address" to (usb.address to listOf(usb)),
            "broadcast" to (ip("192.168.42.255") to listOf(usb)),
            "network" to (ip("192.168.42.0") to listOf(usb)),
            "on two USB subnets" to (ip("192.168.42.1") to listOf(usb, net("192.168.42.130", 16, true))),
            "also on a non-USB subnet" to (ip("192.168.42.1") to listOf(usb, net("192.168.1.5", 16, false))),
            "another interface's address" to (ip("192.168.42.7") to listOf(usb, net("192.168.42.7", 32, true))),
            "loopback" to (ip("127.0.0.1") to listOf(net("127.0.0.2", 8, true))),
            "multicast" to (ip("224.0.0.1") to listOf(net("224.0.0.5", 4, true))),
            "off every subnet" to (ip("10.0.0.1") to listOf(usb, wifi)),
        )
        // Every case is refused: the peer is only on a non-USB subnet, equals a local address, or
        // is a network or broadcast address. It is also refused when it falls in two USB subnets,
        // in a USB and a non-USB subnet, is loopback or multicast, or is on no subnet.
        rejected.forEach { (what, case) -> rejects(what) { UsbTether.sourceFor(case.first, case.second) } }
        // A /31 tether has no network or broadcast address: the other end is the peer.
        assertEquals(ip("10.0.0.0"), UsbTether.sourceFor(ip("10.0.0.1"), listOf(net("10.0.0.0", 31, true))))
    }

    @Test fun localSubnetPeers() {
        assertEquals(ip("192.168.42.255"), usb.broadcast)
        assertEquals(ip("10.1.3.255"), net("10.1.2.9", 23, true).broadcast)
        val peers = listOf("192.168.42.1", "192.168.42.254", "192.168.42.129", "192.168.42.0", "192.168.42.255", "192.168.43.1")
            .map { usb.isPeer(ip(it)) }
        assertEquals(listOf(true, true, false, false, false, false), peers)
        val pair = net("10.0.0.1", 31, true)
        // A /31 holds two addresses and has no network or broadcast address, so the only peer is
        // the other address.
        assertEquals(listOf(true, false, false), listOf("10.0.0.0", "10.0.0.1", "10.0.0.2").map { pair.isPeer(ip(it)) })
        val host = net("10.0.0.1", 32, true)
        // A /32 has no peer at all.
        assertFalse(host.isPeer(ip("10.0.0.1")) || host.isPeer(ip("10.0.0.2")))
        assertTrue(net("10.9.8.7", 1, true).isPeer(ip("99.0.0.1")))
    }

    @Test fun replyPortChecks() {
        val challenge = 0x1122334455667788L
        // Builds a reply of a 4-byte tag, the 8-byte echoed challenge and a 2-byte port, which
        // makes 14 bytes. It can be placed at an offset inside a larger array, with a chosen
        // length and source port; the defaults give a valid reply from port 27480.
        fun reply(tag: Int = 0x534C5231, sent: Long = challenge, port: Int = 31000, size: Int = 14, from: Int = 27480, offset: Int = 0): DatagramPacket {
            val data = ByteBuffer.allocate(offset + maxOf(size, 14)).position(offset).putInt(tag).putLong(sent).putShort(port.toShort()).array()
            return DatagramPacket(data, offset, size, InetAddress.getLoopbackAddress(), from)
        }
        assertEquals(31000, UsbTether.replyPort(reply(), challenge))
        assertEquals(65535, UsbTether.replyPort(reply(port = 65535), challenge))
        // The port is read unsigned, so 65535 comes through, and 0 is returned as is rather than
        // as null.
        assertEquals(0, UsbTether.replyPort(reply(port = 0), challenge))
        // The packet's offset is honoured, so the fields are read starting at byte 3.
        assertEquals(40000, UsbTether.replyPort(reply(port = 40000, offset = 3), challenge))
        // The result is null for another source port, any length other than 14, a different tag or
        // a challenge that does not match.
        listOf(
            reply(from = 27481), reply(size = 13), reply(size = 15), reply(tag = 0x534C5131), reply(sent = challenge + 1),
        ).forEach { assertNull(UsbTether.replyPort(it, challenge)) }
    }
}
