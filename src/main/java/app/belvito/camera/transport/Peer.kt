/*
 * Streams queued video frames and the latest telemetry to one endpoint over a TCP connection, and
 * dispatches the commands the endpoint sends back to callbacks. start launches a coroutine that
 * calls open, which sends a hello and, when the peer drops the connection, reconnects with a
 * shorter hello. After the handshake, a writer coroutine drains stats and frames on each wake
 * signal while the read loop dispatches packets. frame and telemetry only store data and signal
 * the conflated wake channel. The negotiated helloSize decides which packet kinds are accepted and
 * how long telemetry payloads are.
 */
package app.belvito.camera.transport

import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.protocol.Ack
import app.belvito.camera.protocol.Control
import app.belvito.camera.protocol.Kind
import app.belvito.camera.protocol.Packet
import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.Wire

import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Peer(val endpoint: Endpoint, private val hello: ByteArray, dropped: (Int) -> Unit, requestIdr: () -> Unit) : Closeable {
    constructor(endpoint: Endpoint, hello: ByteArray, requestIdr: () -> Unit) : this(endpoint, hello, {}, requestIdr)

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Conflated, so several signals sent before the writer wakes collapse into one wake-up, and
     * that wake-up drains everything queued.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Holds only the newest encoded telemetry packet; a newer one overwrites an unsent one, and
     * getAndSet(null) sends each at most once.
     */
    internal val stats = AtomicReference<ByteArray?>()
    internal val frames = FrameQueue(requestIdr, dropped)
    @Volatile
    private var closed = false
    @Volatile
    private var transport: TcpTransport? = null
    @Volatile
    internal var helloSize = hello.size
    val queueDepth: Int get() = frames.depth

    fun start(
        onAck: (Ack) -> Unit,
        onControl: (Control) -> Unit,
        onKey: () -> Unit,
        onLoss: (String) -> Unit,
        onRotate: () -> Unit = {},
        onTorch: (Int, Boolean) -> Unit = { _, _ -> },
    ) {
        // Any exception, including a failed handshake, reaches onLoss unless close already ran;
        // the finally closes the peer, so a lost connection is not reopened here.
        scope.launch { try {
            open().also { (current, ack) -> current.use {
                // close may have run while open was blocked; returning here still closes current
                // through use.
                if (closed) return@launch
                val input = DataInputStream(current.input)
                onAck(ack)
                // Turns off the handshake timeout that open turned on, so the read loop can wait
                // for packets without a limit.
                current.handshakeTimeout(false)
                // Writer and reader share this scope: a reader failure cancels the writer, and the
                // writer's finally closes the socket, which makes a blocked read fail.
                coroutineScope {
                    launch { try {
                        for (ignored in wake) {
                            // On each wake-up, pending telemetry is written before any queued
                            // frames.
                            stats.getAndSet(null)?.let { current.output.write(it) }
                            while (true) {
                                // A null from take ends this drain until the next wake signal.
                                val slot = frames.take() ?: break
                                try {
                                    if (PCamLog.isVerboseTraceEnabled(Tag.Net))
                                        PCamLog.events.write(Tag.Net, Level.VERBOSE, "tx kind=VideoFrame bytes=${slot.size} flags=${slot.flags}")
                                    current.output.write(slot.bytes, 0, slot.size)
                                } finally { frames.recycle(slot) }
                            }
                        }
                    } finally { current.close() } }
                    val accepted = mutableSetOf(Kind.CameraControl, Kind.RequestKeyframe, Kind.Heartbeat, Kind.HelloAck)
                    // RotateCamera is accepted only if the hello was at least rotationSize bytes,
                    // and SetTorch only if the full hello was accepted.
                    if (helloSize >= Kind.Hello.rotationSize) accepted += Kind.RotateCamera
                    if (helloSize == Kind.Hello.size) accepted += Kind.SetTorch
                    while (isActive) {
                        val packet = Wire.read(input, accepted)
                        if (PCamLog.isVerboseTraceEnabled(Tag.Net))
                            PCamLog.events.write(Tag.Net, Level.VERBOSE, "rx kind=${packet.kind} bytes=${packet.payload.size}")
                        when (packet.kind) {
                            Kind.CameraControl -> onControl(Wire.control(packet.payload))
                            Kind.RequestKeyframe -> onKey()
                            Kind.RotateCamera -> onRotate()
                            // The first payload byte is read as an unsigned value from 0 to 255;
                            // the second counts as on only when it equals exactly 1.
                            Kind.SetTorch -> onTorch(packet.payload[0].toInt() and 0xff, packet.payload[1].toInt() == 1)
                            Kind.HelloAck -> onAck(Wire.ack(packet.payload))
                            else -> {}
                        }
                    }
                }
            } }
        } catch (e: Exception) { if (!closed) onLoss(e.message ?: "Connection closed") }
            finally { close() } }
    }

    private fun open(): Pair<TcpTransport, Ack> {
        while (!closed) {
            val current = TcpTransport(endpoint)
            transport = current
            try {
                check(!closed)
                current.handshakeTimeout(true)
                val payload = if (helloSize == hello.size) hello else hello.copyOf(helloSize)
                if (PCamLog.events.enabled(Tag.Net, Level.INFO))
                    PCamLog.events.write(Tag.Net, Level.INFO, "Hello transport=${endpoint.kind} port=${endpoint.port} bytes=${helloSize}")
                current.output.write(Wire.encode(Packet(Kind.Hello, payload)))
                try {
                    val packet = Wire.read(DataInputStream(current.input), setOf(Kind.HelloAck))
                    return current to Wire.ack(packet.payload)
                } catch (e: IOException) {
                    // Only an EOF or a socket error counts as the peer rejecting this hello size;
                    // other I/O errors abort.
                    if (e !is EOFException && e !is SocketException) throw e
                    // The peer dropped the connection: retry with the next older hello size
                    helloSize = when (helloSize) {
                        Kind.Hello.size -> Kind.Hello.rotationSize
                        Kind.Hello.rotationSize -> Kind.Hello.zoomSize
                        Kind.Hello.zoomSize -> Kind.Hello.legacySize
                        else -> throw e
                    }
                }
            } catch (e: Exception) {
                // Closes this attempt's socket before rethrowing, including when check(!closed)
                // fails.
                current.close()
                throw e
            }
            // Reached only after a fallback: the full size steps down to rotationSize, then
            // zoomSize, then legacySize, and a drop at legacySize rethrows.
            current.close()
        }
        // Reached once close has set closed.
        throw IOException("Connection closed")
    }

    fun frame(data: ByteBuffer, pts: Long, seq: Int, flags: Int, profile: Profile, rotation: Int, lens: Int) {
        if (closed) return
        frames.offer(data, pts, seq, flags, profile, rotation, lens); wake.trySend(Unit)
    }

    fun telemetry(data: ByteArray) {
        // Truncates or zero-pads the payload to the telemetry length that matches the negotiated
        // hello. For example, a zoomSize hello gets Telemetry.zoomSize bytes.
        val payload = when (helloSize) {
            Kind.Hello.size -> data
            Kind.Hello.rotationSize -> data.copyOf(Kind.Telemetry.rotationSize)
            Kind.Hello.zoomSize -> data.copyOf(Kind.Telemetry.zoomSize)
            else -> data.copyOf(Kind.Telemetry.legacySize)
        }
        stats.set(Wire.encode(Packet(Kind.Telemetry, payload))); wake.trySend(Unit)
    }
    val legacyControls: Boolean get() = helloSize == Kind.Hello.legacySize
    fun reset() { frames.reset() }

    /**
     * Sets closed first so the loops and the catch see it. It then closes the socket to unblock
     * reads, closes wake to end the writer loop, and cancels the scope.
     */
    override fun close() { closed = true; runCatching { transport?.close() }; wake.close(); scope.cancel() }
}
