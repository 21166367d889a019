/*
 * Tests the Wire format byte by byte: the Hello, Telemetry, CameraControl, HelloAck and VideoFrame
 * layouts, older shorter layouts still accepted, and range checks made while reading. It also
 * tests header checks on magic, version, kind, declared size and an optional set of allowed kinds.
 * Payloads are built by hand with Wire.buffer and patched with the with, withFloat and bytes
 * helpers. They are then read through stream, which adds a header. The file also holds rejects,
 * which every rule test uses to expect an exception.
 */
package app.belvito.camera.rules

import app.belvito.camera.protocol.Kind
import app.belvito.camera.protocol.Packet
import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.protocol.Wire
import app.belvito.camera.protocol.ZoomReport
import org.junit.Assert.*
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException

/** Shared by the rule tests: fails unless [block] throws a [type] (any Exception by default). */
internal fun rejects(what: String, type: Class<out Exception> = Exception::class.java, block: () -> Any?) {
    // block's value is kept only so it can be reported when nothing was thrown.
    val result = try { block() } catch (e: Exception) {
        // Returning here makes an exception of the expected type a pass.
        if (type.isInstance(e)) return
        // An exception of any other type fails the test, and the original is kept as the cause.
        throw AssertionError("expected ${type.simpleName} for $what, got $e", e)
    }
    throw AssertionError("expected a rejection for $what, got $result")
}

class WireTest {
    /**
     * Wire reports range and layout errors as IllegalArgumentException; truncated input is
     * expected as EOFException instead.
     */
    private val iae = IllegalArgumentException::class.java

    /**
     * The buffer is sized from the real payload, but size, magic and version can be set
     * separately, so a header can declare something other than what follows it.
     */
    private fun stream(kind: Int, payload: ByteArray, size: Int = payload.size, magic: Int = Wire.MAGIC, version: Int = 1) =
        DataInputStream(ByteArrayInputStream(Wire.buffer(Wire.HEADER + payload.size).apply {
            putInt(magic).putShort(version.toShort()).putShort(kind.toShort()).putInt(size).put(payload)
        }.array()))

    private fun read(kind: Kind, payload: ByteArray, allowed: Set<Kind>? = null) = Wire.read(stream(kind.id, payload), allowed)
    private fun readsNone(kind: Kind, cases: Map<String, ByteArray>) = cases.forEach { (what, p) -> rejects(what, iae) { read(kind, p) } }
    /**
     * Patches a copy, so h, t and the control payloads stay valid between cases.
     */
    private fun ByteArray.with(vararg changes: Pair<Int, Int>) = copyOf().also { c -> changes.forEach { (i, v) -> c[i] = v.toByte() } }
    private fun ByteArray.withFloat(at: Int, value: Float) = copyOf().also { Wire.view(it).putFloat(at, value) }
    private fun ByteArray.bytes(vararg at: Int) = at.map { this[it].toInt() }

    private fun hello(name: String = "Pixel", quarterTurns: Int = 3, token: String = "tok") = Wire.hello(
        "123e4567-e89b-12d3-a456-426614174000", name, TransportKind.UsbTether, 3, Profile(3840, 2160, 60, 20000), 35,
        token, ZoomReport(0.5f, 10f, 2f), quarterTurns, pcControlLocked = true,
    )

    @Test fun helloLayoutReadBackAndRejections() {
        val h = hello()
        val v = Wire.view(h)
        assertEquals(191, h.size)
        // Text fields sit in NUL-padded slots: the UUID has 37 bytes at 0, the name 64 at 37 and
        // the token 65 at 111.
        assertEquals(listOf("123e4567-e89b-12d3-a456-426614174000", "Pixel", "tok"), listOf(0 to 37, 37 to 64, 111 to 65)
            .map { (at, n) -> String(h, at, n).substringBefore('\u0000') })
        // Byte 101 holds the transport id and 102 the lens count 3; bytes 36, 100 and 175 are the
        // NUL ends of the UUID, name and token slots.
        assertEquals(listOf(0, 5, 3, 0, 0), h.bytes(36, 101, 102, 100, 175))
        // Width, height, fps and the value 35 are 16-bit fields starting at 103.
        assertEquals(listOf(3840, 2160, 60, 35), listOf(103, 105, 107, 109).map { v.getShort(it).toInt() })
        // Zoom minimum, maximum and current are floats at 176, 180 and 184.
        assertEquals(listOf(0.5f, 10f, 2f), listOf(176, 180, 184).map { v.getFloat(it) })
        // Byte 188 holds the rotation and 189 the locked flag; byte 190 is a final byte that is 1
        // here and refused at 2.
        assertEquals(listOf(3, 1, 1), h.bytes(188, 189, 190))
        // Every older layout (legacy 176, zoom 188, rotation 190) is still read.
        for (size in listOf(191, 190, 188, 176)) {
            // Wire.encode adds the header around a shortened copy, and read must return that copy
            // byte for byte.
            val packet = Wire.read(DataInputStream(ByteArrayInputStream(Wire.encode(Packet(Kind.Hello, h.copyOf(size))))))
            assertEquals(Kind.Hello, packet.kind); assertArrayEquals(h.copyOf(size), packet.payload)
        }
        // Text fields keep a NUL: a 63-byte name and a 64-byte token fit, one byte more or an embedded NUL does not.
        hello(name = "n".repeat(63), token = "t".repeat(64))
        rejects("64-byte name") { hello(name = "n".repeat(64)) }
        rejects("65-byte token") { hello(token = "t".repeat(65)) }
        rejects("NUL in name") { hello(name = "a\u0000b") }
        rejects("rotation 4") { hello(quarterTurns = 4) }
        // On read, the UUID must be non-empty and end in its NUL. The transport id must be known,
        // the lens count, width and fps nonzero, and the rotation in 0..3. The flags must be 0 or
        // 1, the zoom finite with current within min..max, and the length one of the four layouts,
        // so 189 is refused.
        readsNone(Kind.Hello, mapOf(
            "empty uuid" to h.with(0 to 0), "no NUL in uuid" to h.with(36 to 'x'.code), "transport id 4" to h.with(101 to 4),
            "no lenses" to h.with(102 to 0), "zero width" to h.with(103 to 0, 104 to 0), "zero fps" to h.with(107 to 0, 108 to 0),
            "rotation 4" to h.with(188 to 4), "locked 2" to h.with(189 to 2), "last byte 2" to h.with(190 to 2),
            "current below min" to h.withFloat(184, 0.25f), "NaN min" to h.withFloat(176, Float.NaN), "189 bytes" to h.copyOf(189),
        ))
    }

    @Test fun telemetryLayoutTorchAndThermal() {
        val zoom = ZoomReport(0.5f, 8f, 2f, lastAppliedControlSeq = -7)
        val t = Wire.telemetry(87, true, 415, 3, 2, Profile(1280, 720, 30, 4000), zoom, 2, true, hasTorch = true, torchOn = true)
        val v = Wire.view(t)
        assertEquals(35, t.size)
        // Byte 34 is 2 for a torch that is present and on; the lines below show 1 when present but
        // off, and 0 with no torch.
        assertEquals(listOf(87, 1, 3, 2, 2, 1, 2), t.bytes(0, 1, 4, 5, 32, 33, 34))
        assertEquals(listOf(415, 1280, 720, 30), listOf(2, 10, 12, 14).map { v.getShort(it).toInt() })
        // The bitrate at 6 and the last applied control sequence at 28 are 32-bit fields; -7
        // round-trips as a signed value.
        assertEquals(listOf(4000, -7), listOf(v.getInt(6), v.getInt(28)))
        // Current is written before min and max.
        assertEquals(listOf(2f, 0.5f, 8f), listOf(16, 20, 24).map { v.getFloat(it) })
        assertEquals(1, Wire.telemetry(50, false, 0, 0, 0, null, hasTorch = true, torchOn = false)[34].toInt())
        val plain = Wire.telemetry(50, false, 0, 0, 0, null, torchOn = true)
        // With no profile the bitrate slot is 0, and torchOn without hasTorch still leaves the
        // torch byte at 0.
        assertEquals(listOf(0, 0, 0), plain.bytes(1, 34) + Wire.view(plain).getInt(6))
        // Reads: every size, battery 255 (unknown), thermal top bit ignored, torch 0.
        for (size in listOf(35, 34, 32, 16)) read(Kind.Telemetry, t.copyOf(size))
        // Battery 255 passes even though 101 fails, and thermal 128|6 passes because only the low
        // bits are range-checked, while 135 carries a 7 there.
        read(Kind.Telemetry, t.with(0 to 255, 4 to (128 or 6), 34 to 0))
        readsNone(Kind.Telemetry, mapOf(
            "battery 101" to t.with(0 to 101), "charging 2" to t.with(1 to 2), "thermal 7" to t.with(4 to 7),
            "thermal 128|7" to t.with(4 to 135), "torch 3" to t.with(34 to 3), "rotation 4" to t.with(32 to 4),
            "locked 2" to t.with(33 to 2), "current above max" to t.withFloat(16, 9f), "min 0" to t.withFloat(20, 0f),
            "33 bytes" to t.copyOf(33),
        ))
    }

    /**
     * Builds a CameraControl payload: flags, compensation, ISO, 64-bit shutter, kelvin, focus and
     * zoom make 32 bytes. Four shorts and the bitrate bring it to 44, and the optional sequence
     * makes 48.
     */
    private fun control(flags: Int = 0b1111, zoom: Float = 2.5f, focus: Float = 0.3f, width: Int = 1920, seq: Int? = 77) =
        Wire.buffer(if (seq == null) 44 else 48).apply {
            putInt(flags).putInt(-2).putInt(400).putLong(33_000_000L).putInt(4200).putFloat(focus).putFloat(zoom)
            putShort(40000.toShort()).putShort(width.toShort()).putShort(1080).putShort(60).putInt(9000)
            if (seq != null) putInt(seq)
        }.array()

    @Test fun controlAndAckParsing() {
        val c = Wire.control(control())
        // Lens 40000 is written as a signed short and reads back as 40000, so it is read unsigned.
        assertEquals(listOf(0b1111, -2, 400, 4200, 40000, 77), listOf(c.flags, c.comp, c.iso, c.kelvin, c.lens, c.controlSeq))
        assertEquals(listOf(33_000_000L, 2.5f, 0.3f), listOf(c.shutterNs, c.zoom, c.focus))
        assertEquals(Profile(1920, 1080, 60, 9000), c.profile)
        // The 44-byte layout has no controlSeq and reads as 0.
        assertEquals(0, Wire.control(control(seq = null)).controlSeq)
        read(Kind.CameraControl, control()); read(Kind.CameraControl, control(seq = null))
        // 46 bytes matches neither the 44- nor the 48-byte layout. Any flag above the low four
        // bits is refused, as are a non-finite zoom or focus and a width of 1921.
        readsNone(Kind.CameraControl, mapOf(
            "46 bytes" to control().copyOf(46), "flag 0x10" to control(flags = 0x10), "NaN zoom" to control(zoom = Float.NaN),
            "infinite focus" to control(focus = Float.NEGATIVE_INFINITY), "odd width" to control(width = 1921),
        ))
        // Ack: 12 bytes, u16 fields read unsigned.
        val ack = Wire.buffer(12).putShort(1280).putShort(720).putShort(30).putInt(3000).putShort(50000.toShort()).array()
        assertEquals(50000, Wire.ack(ack).lens); assertEquals(Profile(1280, 720, 30, 3000), Wire.ack(ack).profile)
        read(Kind.HelloAck, ack)
        // This rejects call accepts any Exception, not only IllegalArgumentException.
        rejects("ack with fps 0") { read(Kind.HelloAck, ack.with(4 to 0)) }
    }

    /**
     * The 24-byte prefix is a 64-bit timestamp, the 32-bit value 9, the flags and four shorts for
     * width, height, rotation and a last field, followed by the Annex-B data.
     */
    private fun frame(annexB: ByteArray, flags: Int = 3, width: Int = 1920, rotation: Int = 270) = Wire.buffer(24 + annexB.size).apply {
        putLong(123L).putInt(9).putInt(flags).putShort(width.toShort()).putShort(1080).putShort(rotation.toShort()).putShort(1).put(annexB)
    }.array()

    @Test fun videoFrameChecks() {
        val three = byteArrayOf(0, 0, 1, 0x65)
        // Three- and four-byte start codes both pass when at least one NAL byte follows.
        read(Kind.VideoFrame, frame(three)); read(Kind.VideoFrame, frame(byteArrayOf(0, 0, 0, 1, 0x65)))
        // Flags 7, the three low bits, and a rotation of 0 are valid.
        read(Kind.VideoFrame, frame(three, flags = 7, rotation = 0))
        // Refused: data under 4 bytes, a start code with no NAL byte, no start code at 24, a 1
        // that comes only after four zeros at 28, flag 8, width 0 or 8194, and rotations that are
        // not quarter turns below 360.
        readsNone(Kind.VideoFrame, mapOf(
            "below prefix + 4" to frame(byteArrayOf(0, 0, 1)), "4-byte code, no NAL byte" to frame(byteArrayOf(0, 0, 0, 1)),
            "no start code" to frame(byteArrayOf(0, 0, 2, 0x65)), "marker at 28" to frame(byteArrayOf(0, 0, 0, 0, 1)),
            "flag 8" to frame(three, flags = 8), "zero width" to frame(three, width = 0), "width 8194" to frame(three, width = 8194),
            "rotation 45" to frame(three, rotation = 45), "rotation 360" to frame(three, rotation = 360),
        ))
    }

    @Test fun readRejectsBadHeaders() {
        val torch = byteArrayOf(0, 1)
        // The SetTorch payload 0,1 passes; 0,2 is refused below.
        assertEquals(Kind.SetTorch, read(Kind.SetTorch, torch).kind)
        // An empty RequestKeyframe payload passes when its kind is in the allowed set.
        assertEquals(Kind.RequestKeyframe, read(Kind.RequestKeyframe, ByteArray(0), setOf(Kind.RequestKeyframe)).kind)
        // In order: wrong magic, version 2, kind ids 0 and 10, a SetTorch value of 2, a non-empty
        // Heartbeat, a declared size over Wire.LIMIT and a negative size.
        val bad = listOf(
            stream(Kind.SetTorch.id, torch, magic = 0x4D414350), stream(Kind.SetTorch.id, torch, version = 2),
            stream(0, torch), stream(10, torch), stream(Kind.SetTorch.id, byteArrayOf(0, 2)), stream(Kind.Heartbeat.id, byteArrayOf(0)),
            stream(Kind.VideoFrame.id, ByteArray(0), size = Wire.LIMIT + 1), stream(Kind.VideoFrame.id, ByteArray(0), size = -1),
        )
        bad.forEachIndexed { i, input -> rejects("header #$i", iae) { Wire.read(input) } }
        // A packet that is otherwise valid is refused when its kind is outside the allowed set.
        rejects("unexpected kind", iae) { read(Kind.SetTorch, torch, setOf(Kind.CameraControl, Kind.HelloAck)) }
        // A declared size of 2 with only 1 byte present runs out of input, which surfaces as
        // EOFException rather than IllegalArgumentException.
        rejects("truncated", EOFException::class.java) { Wire.read(stream(Kind.SetTorch.id, byteArrayOf(0), size = 2)) }
    }
}
