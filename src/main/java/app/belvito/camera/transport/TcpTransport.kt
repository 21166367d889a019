/*
 * Opens a blocking TCP connection to a camera endpoint and exposes its streams as a CamTransport.
 * For USB tether endpoints, a connected but unused UDP socket first shows which local address the
 * system would route from. The TCP socket is then bound to the USB interface's address before
 * connecting.
 */
package app.belvito.camera.transport

import app.belvito.camera.protocol.TransportKind

import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

class TcpTransport(endpoint: Endpoint) : CamTransport, AutoCloseable {
    private val socket = Socket()
    override val input: InputStream
    override val output: OutputStream

    init {
        try {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.sendBufferSize = 65536
            socket.receiveBufferSize = 65536
            val remote =
                if (endpoint.kind == TransportKind.UsbTether) {
                    val address = UsbTether.ipv4(endpoint.host)
                    val source = UsbTether.sourceFor(address, UsbTether.interfaces())
                    // Make sure the system routes this address through the USB interface.
                    DatagramSocket().use { route ->
                        route.connect(address, endpoint.port)
                        require(route.localAddress == source) {
                            "Android is routing this address outside USB. " +
                                "Check the USB adapter selected in Good Old Cam."
                        }
                    }
                    // Port 0 lets the system pick an ephemeral local port.
                    socket.bind(InetSocketAddress(source, 0))
                    InetSocketAddress(address, endpoint.port)
                } else {
                    InetSocketAddress(endpoint.host, endpoint.port)
                }
            // Waits at most 3500 ms; any failure reaches the catch, which closes the socket before
            // rethrowing.
            socket.connect(remote, 3500)
        } catch (ex: Exception) {
            socket.close()
            throw ex
        }
        input = socket.getInputStream()
        output = socket.getOutputStream()
    }

    /**
     * Read timeout is 5000 ms while enabled; 0 lets reads block without limit.
     */
    fun handshakeTimeout(enabled: Boolean) {
        socket.soTimeout = if (enabled) 5000 else 0
    }

    override fun close() = socket.close()
}
