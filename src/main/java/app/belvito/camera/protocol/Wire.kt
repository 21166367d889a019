/*
 * Builds and checks payloads of a little-endian binary protocol in which each packet is a 12-byte
 * header followed by a payload. hello and telemetry fill fixed-size buffers field by field, and
 * encode puts the header in front of a payload. read reverses this. It checks the header and the
 * sizes allowed for the kind, then walks the payload in the builders' field order and fails
 * through require on any out-of-range value. It returns the raw bytes.
 */
package app.belvito.camera.protocol

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Wire {
    const val MAGIC = 0x5043414D
    const val HEADER = 12
    const val KEY = 1
    const val VIDEO_PREFIX = 24
    const val CONFIG = 2
    const val PORTRAIT = 4
    const val LIMIT = 8 * 1024 * 1024

    fun buffer(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
    fun view(data: ByteArray) = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    private fun ByteBuffer.u16() = short.toInt() and 0xffff
    private fun ByteBuffer.u8() = get().toInt() and 0xff

    /**
     * Writes 4 + 2 + 2 + 4 = 12 bytes, matching HEADER. The second field is the version, which
     * read requires to be 1.
     */
    fun header(out: ByteBuffer, kind: Kind, size: Int) {
        out.putInt(MAGIC).putShort(1).putShort(kind.id.toShort()).putInt(size)
    }

    private fun ByteBuffer.fixed(text: String, n: Int) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The encoded text must be shorter than n so that at least one zero byte follows it, as
        // with a 36-byte uuid in the 37-byte field. An embedded NUL would end the string early
        // when it is read back.
        require(bytes.size < n && '\u0000' !in text)
        put(bytes)
        repeat(n - bytes.size) { put(0) }
    }

    private fun ByteBuffer.string(n: Int): String {
        val bytes = ByteArray(n)
        get(bytes)
        // All n bytes are consumed whatever the text length, so the next field starts at a fixed
        // offset. A field with no zero byte is rejected.
        val end = bytes.indexOf(0)
        require(end >= 0)
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    private fun ByteBuffer.putRotation(quarterTurns: Int, pcControlLocked: Boolean) {
        require(quarterTurns in 0..3)
        put(quarterTurns.toByte())
        put((pcControlLocked).compareTo(false).toByte())
    }

    private fun ByteBuffer.checkRotation() {
        require(u8() in 0..3 && u8() in 0..1)
    }

    fun hello(
        uuid: String,
        name: String,
        via: TransportKind,
        lenses: Int,
        max: Profile,
        sdk: Int,
        token: String,
        zoom: ZoomReport = ZoomReport(),
        quarterTurns: Int = 0,
        pcControlLocked: Boolean = false,
    ) = buffer(Kind.Hello.size).run {
        fixed(uuid, 37)
        fixed(name, 64)
        put(via.id.toByte())
        put(lenses.toByte())
        putShort(max.width.toShort())
        putShort(max.height.toShort())
        putShort(max.fps.toShort())
        putShort(sdk.toShort())
        fixed(token, 65)
        putFloat(zoom.min); putFloat(zoom.max); putFloat(zoom.current)
        putRotation(quarterTurns, pcControlLocked)
        // Trailing byte. read checks that it is at most 1, and only when the payload is exactly
        // Kind.Hello.size bytes.
        put(1)
        array()
    }

    fun ack(bytes: ByteArray): Ack =
        view(bytes).run { Ack(Profile(u16(), u16(), u16(), int), u16()) }

    /**
     * The last int is optional and decodes as 0 when fewer than 4 bytes remain. flags may use only
     * its low four bits.
     */
    fun control(bytes: ByteArray) = view(bytes).run {
        Control(
            int, int, int, long, int, float, float, u16(),
            Profile(u16(), u16(), u16(), int), if (remaining() >= 4) int else 0,
        ).also { require(it.focus.isFinite() && it.zoom.isFinite() && it.flags and 0x0f.inv() == 0) }
    }

    fun telemetry(
        battery: Int,
        charging: Boolean,
        temp: Int,
        thermal: Int,
        lens: Int,
        actual: Profile?,
        zoom: ZoomReport = ZoomReport(),
        quarterTurns: Int = 0,
        pcControlLocked: Boolean = false,
        hasTorch: Boolean = false,
        torchOn: Boolean = false,
    ) = buffer(Kind.Telemetry.size).run {
        put(battery.toByte()); put(charging.compareTo(false).toByte()); putShort(temp.toShort()); put(thermal.toByte()); put(lens.toByte())
        putInt(actual?.bitrateKbps ?: 0); putShort((actual?.width ?: 0).toShort()); putShort((actual?.height ?: 0).toShort()); putShort((actual?.fps ?: 0).toShort())
        putFloat(zoom.current); putFloat(zoom.min); putFloat(zoom.max); putInt(zoom.lastAppliedControlSeq)
        putRotation(quarterTurns, pcControlLocked)
        // Torch byte: 0 with no torch, 1 when the torch is present but off, 2 when it is on.
        put((if (hasTorch) { if (torchOn) 2 else 1 } else 0).toByte())
        array()
    }

    fun encode(packet: Packet): ByteArray =
        buffer(HEADER + packet.payload.size).apply {
            header(this, packet.kind, packet.payload.size)
            put(packet.payload)
        }.array()

    fun read(input: DataInputStream, allowed: Set<Kind>? = null): Packet {
        val header = ByteArray(HEADER).also(input::readFully).let(::view)
        require(header.int == MAGIC && header.u16() == 1) { "Unsupported protocol" }
        val code = header.u16()
        val kind = Kind.entries.firstOrNull { it.id == code }
            ?: throw IllegalArgumentException("Unknown packet")
        require(allowed == null || kind in allowed) { "Unexpected packet" }
        val size = header.int
        // A VideoFrame needs only the 24-byte prefix plus 4 bytes. Every other kind must match one
        // of its layout sizes, so shorter layouts without the zoom, rotation or trailing fields
        // still parse.
        require(size in 0..LIMIT && when (kind) {
            Kind.VideoFrame -> size >= VIDEO_PREFIX + 4
            else -> size in setOf(kind.size, kind.rotationSize, kind.zoomSize, kind.legacySize)
        })
        val data = ByteArray(size).also(input::readFully)
        val body = view(data)
        // Validate the payload layout; the parsed values themselves are discarded.
        when (kind) {
            Kind.Hello -> {
                require(body.string(37).isNotEmpty()); body.string(64)
                require(body.u8().let { id -> TransportKind.entries.any { it.id == id } } && body.u8() > 0)
                repeat(3) { require(body.u16() > 0) }; body.u16(); body.string(65)
                // Building a ZoomReport runs its init range check.
                if (size >= kind.zoomSize) body.run { ZoomReport(float, float, float) }
                if (size >= kind.rotationSize) body.checkRotation()
                if (size == kind.size) require(body.u8() <= 1)
            }
            Kind.HelloAck -> ack(data)
            Kind.CameraControl -> control(data)
            Kind.VideoFrame -> body.run {
                // Skips the first 12 payload bytes. The flags int may use only bits 0 to 2.
                position(HEADER); require(int and 7.inv() == 0)
                require(u16() in 1..8192 && u16() in 1..8192 && u16().let { it < 360 && it % 90 == 0 }); u16()
                // Bytes 24 and 25 must be 0. After them, either byte 26 is 1, or byte 26 is 0 and
                // byte 27 is 1.
                require(u8() == 0 && u8() == 0 && (u8() == 1 || data[26] == 0.toByte() && remaining() >= 2 && u8() == 1))
            }
            Kind.Telemetry -> body.run {
                val level = u8(); require(level <= 100 || level == 255)
                // Temperature is skipped. The thermal byte's high bit is ignored, and its low
                // seven bits must be at most 6.
                require(u8() <= 1); short; require(u8() and 0x7f <= 6)
                if (size >= kind.zoomSize) {
                    // Reads current before min and max, the order in which telemetry writes them.
                    position(kind.legacySize)
                    val current = float
                    ZoomReport(float, float, current, int)
                }
                if (size >= kind.rotationSize) checkRotation()
                if (size == kind.size) require(u8() <= 2)
            }
            // Only the second byte is checked, and it must be 0 or 1.
            Kind.SetTorch -> require(data[1] in 0..1)
            else -> Unit
        }
        return Packet(kind, data)
    }
}
