/*
 * Represents an IPv4 subnet from an address and prefix length, giving its broadcast address and
 * testing whether another address is a usable host on it.
 */
package app.belvito.camera.transport

import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer

data class LocalSubnet(val address: Inet4Address, val prefix: Int, val usb: Boolean) {
    /**
     * For prefix 24, -1 shl 8 gives the mask 255.255.255.0.
     */
    private val mask = -1 shl (32 - prefix)
    private val network = ByteBuffer.wrap(address.address).int and mask
    val broadcast: Inet4Address get() = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(network or mask.inv()).array()) as Inet4Address
    fun contains(peer: Inet4Address) = (ByteBuffer.wrap(peer.address).int and mask) == network
    /**
     * In a /31 both addresses are hosts, so network and broadcast are not excluded.
     */
    fun isPeer(peer: Inet4Address) = contains(peer) && peer != address && (prefix == 31 || (peer != broadcast && ByteBuffer.wrap(peer.address).int != network))
}
