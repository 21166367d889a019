/*
 * Finds a studio on the USB tether subnet by broadcasting a challenge and checking the reply.
 * interfaces lists the IPv4 addresses of up, non-loopback interfaces as LocalSubnet values, and
 * marks as USB those whose interface name matches gadgetName. findStudio picks the single
 * qualifying USB subnet, broadcasts a query with a random challenge and reads one reply. It
 * accepts the reply only if replyPort validates it and sourceFor confirms that the sender is
 * reachable solely over that subnet. It makes up to four attempts, 200 ms apart.
 */
package app.belvito.camera.transport

import app.belvito.camera.protocol.TransportKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Collections

internal object UsbTether {
    private const val QUERY = 0x534C_5131
    private const val REPLY = 0x534C_5231
    /**
     * 4-byte tag, 8-byte challenge and 2-byte port make 14 bytes.
     */
    private const val PACKET_SIZE = 14
    private const val DISCOVERY_PORT = 27_480
    private val gadgetName = Regex("(?:rndis|usb|ncm)[0-9]+", RegexOption.IGNORE_CASE)

    fun ipv4(host: String): Inet4Address {
        val parts = host.split(".")
        require(parts.size == 4 && parts.all {
            it.length in 1..3 && it.all { c -> c in '0'..'9' } && it.toInt() <= 255
        }) {
            "Use the USB adapter’s IPv4 address shown in Good Old Cam."
        }
        return InetAddress.getByAddress(ByteArray(4) { parts[it].toInt().toByte() }) as Inet4Address
    }

    fun interfaces(): List<LocalSubnet> = NetworkInterface.getNetworkInterfaces()
        ?.let(Collections::list)
        ?.filter { it.isUp && !it.isLoopback }
        ?.flatMap { network ->
            network.interfaceAddresses.mapNotNull { address ->
                val ip = address.address as? Inet4Address ?: return@mapNotNull null
                val prefix = address.networkPrefixLength.toInt()
                if (prefix !in 1..32) null
                else LocalSubnet(ip, prefix, gadgetName.matches(network.name))
            }
        }.orEmpty()

    fun sourceFor(peer: Inet4Address, networks: List<LocalSubnet>): Inet4Address {
        require(networks.any { it.usb }) {
            "Connect a data cable and turn on USB tethering in Android Settings."
        }
        // If two USB subnets both hold the peer, singleOrNull yields null and the check below
        // fails.
        val source = networks.singleOrNull { it.usb && it.isPeer(peer) }
        require(source != null && !peer.isMulticastAddress && !peer.isLoopbackAddress &&
            !peer.isAnyLocalAddress && networks.none { it.address == peer || (!it.usb && it.contains(peer)) }) {
            "Choose the USB adapter in Good Old Cam. Its address must be reachable only over the tether."
        }
        return source.address
    }

    // Broadcasts a discovery query on the single USB tether subnet and waits for the studio's reply.
    suspend fun findStudio(): Endpoint? = withContext(Dispatchers.IO) {
        val challenge = SecureRandom().nextLong()
        repeat(4) {
            ensureActive()
            try {
                val networks = interfaces()
                // If no USB subnet, or more than one, has a prefix shorter than 31, this attempt
                // sends nothing.
                val usb = networks.singleOrNull { it.usb && it.prefix < 31 }
                // The query is not sent if the broadcast address also lies in a non-USB subnet.
                if (usb != null && networks.none { !it.usb && it.contains(usb.broadcast) }) {
                    DatagramSocket(InetSocketAddress(usb.address, 0)).use { socket ->
                        socket.broadcast = true
                        socket.soTimeout = 450
                        val query = ByteBuffer.allocate(PACKET_SIZE).putInt(QUERY).putLong(challenge).putShort(0).array()
                        socket.send(DatagramPacket(query, query.size, usb.broadcast, DISCOVERY_PORT))
                        // The buffer is one byte larger than a packet, so an oversized reply
                        // arrives with length 15 and replyPort rejects it.
                        val response = DatagramPacket(ByteArray(PACKET_SIZE + 1), PACKET_SIZE + 1)
                        socket.receive(response)
                        val host = response.address as? Inet4Address
                        val port = replyPort(response, challenge)
                        // A sender that is not tether-only makes sourceFor throw
                        // IllegalArgumentException, which leads to a retry.
                        if (port != null && host != null && sourceFor(host, networks) == usb.address) {
                            // A valid reply carrying port 0 ends the search with null instead of
                            // retrying.
                            return@withContext if (port == 0) null else Endpoint(host.hostAddress!!, port, kind = TransportKind.UsbTether)
                        }
                    }
                }
            } catch (e: IOException) {
                // No reply or network failure; try again after the pause.
            } catch (e: IllegalArgumentException) {
                // Reply did not come over the tether; try again after the pause.
            } catch (e: SecurityException) {
                // A SecurityException ends the search at once, with no further attempts.
                return@withContext null
            }
            delay(200)
        }
        null
    }

    // Returns the studio's port from a valid reply to the given challenge, or null.
    internal fun replyPort(reply: DatagramPacket, challenge: Long): Int? {
        // The reply must come from the discovery port and be exactly 14 bytes long.
        if (reply.port != DISCOVERY_PORT || reply.length != PACKET_SIZE) return null
        val response = ByteBuffer.wrap(reply.data, reply.offset, reply.length)
        if (response.int != REPLY || response.long != challenge) return null
        // The mask reads the port as unsigned, so bytes FF FF give 65535 rather than -1.
        return response.short.toInt() and 0xffff
    }
}
