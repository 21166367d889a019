package app.belvito.camera.rules

import app.belvito.camera.protocol.Kind
import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.Wire
import app.belvito.camera.transport.FrameQueue
import app.belvito.camera.transport.FrameSlot
import app.belvito.camera.transport.normalizeAvc
import org.junit.Assert.*
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.ByteBuffer

class FrameQueueTest {
    private var idr = 0
    private var dropped = 0
    private val queue = FrameQueue({ idr++ }, { dropped += it })
    private val profile = Profile(1280, 720, 30, 4000)
    private var seq = 0

    private fun offer(vararg flags: Int, au: ByteArray = byteArrayOf(0, 0, 0, 1, 0x41, 9)) =
        flags.forEach { queue.offer(ByteBuffer.wrap(au), 1000L + seq, seq++, it, profile, 90, 2) }

    /** Queue depth, frames dropped, keyframe requests. */
    private fun expect(depth: Int, drops: Int, idrs: Int) = assertEquals(listOf(depth, drops, idrs), listOf(queue.depth, dropped, idr))

    /** Sequence numbers of the queued frames, recycling their slots. */
    private fun drain() = generateSequence { queue.take() }.map { slot -> Wire.view(slot.bytes).getInt(20).also { queue.recycle(slot) } }.toList()

    private fun readBack(slot: FrameSlot) = Wire.read(DataInputStream(ByteArrayInputStream(slot.bytes, 0, slot.size)))

    @Test fun waitsForKeyframeAndConfigResets() {
        offer(0); expect(0, 1, 0)
        offer(1, 0); expect(2, 1, 0)
        // Codec config drops queued pictures (config itself is not counted) and waits for a keyframe again.
        offer(2); expect(1, 3, 0)
        offer(0); expect(1, 4, 0)
        offer(1)
        assertEquals(listOf(3, 5), drain())
        offer(2, 2); expect(1, 4, 0)
        assertEquals(listOf(7), drain())
    }

    @Test fun overflowDropsPicturesAndRequestsIdr() {
        offer(2, 1, 0); expect(3, 0, 0)
        // A fourth frame: queued pictures go, config stays, and a delta is dropped as well.
        offer(0); expect(1, 3, 1)
        offer(0); expect(1, 4, 1)
        offer(1, 0); expect(3, 4, 1)
        // A keyframe still gets in after the flush.
        offer(1); expect(2, 6, 2)
        assertEquals(listOf(0, 7), drain())
        // Only 4 slots exist: with all taken, a lost picture counts as a drop, a lost config does not.
        repeat(4) { offer(1); queue.take() }
        offer(0, 2); expect(0, 7, 2)
    }

    @Test fun slotFillWritesPacketAndRejectsMalformedUnits() {
        // Two length-prefixed units become Annex-B; the queued packet reads back as a VideoFrame.
        offer(1, au = byteArrayOf(0, 0, 0, 2, 0x65, 1, 0, 0, 0, 1, 0x06))
        val slot = queue.take()!!
        val payload = readBack(slot).also { assertEquals(Kind.VideoFrame, it.kind) }.payload
        val v = Wire.view(payload)
        assertEquals(listOf(36 + 11, 1000, 0, 1), listOf(slot.size, v.getLong(0).toInt(), v.getInt(8), v.getInt(12)))
        assertEquals(listOf(1280, 720, 90, 2), listOf(16, 18, 20, 22).map { v.getShort(it).toInt() })
        assertEquals(listOf(0, 0, 0, 1, 0x65, 1, 0, 0, 0, 1, 6), payload.drop(24).map { it.toInt() })
        queue.recycle(slot)
        // A malformed unit is not queued: it counts as a drop and asks for a new keyframe.
        offer(1, au = byteArrayOf(0, 0, 0, 9, 0x65)); expect(0, 1, 1)
        offer(0); expect(0, 2, 1)
        // Empty and over-limit units are refused; the largest one fills exactly Wire.LIMIT.
        val fresh = FrameSlot()
        assertFalse(fresh.fill(ByteBuffer.allocate(0), 0, 0, 1, profile, 0, 0))
        val annexB = { size: Int -> ByteBuffer.wrap(ByteArray(size).also { it[2] = 1 }) }
        assertFalse(fresh.fill(annexB(Wire.LIMIT - 23), 0, 0, 1, profile, 0, 0))
        assertTrue(fresh.fill(annexB(Wire.LIMIT - 24), 0, 0, 1, profile, 0, 0))
        assertEquals(Wire.LIMIT, readBack(fresh).payload.size)
    }

    @Test fun normalizeAvcRules() {
        fun norm(vararg b: Int) = b.map(Int::toByte).toByteArray().let { normalizeAvc(it, 0, it.size) to it.map(Byte::toInt) }
        // Annex-B passes untouched; length prefixes become start codes, only inside [start, end).
        assertEquals(true to listOf(0, 0, 1, 0x65), norm(0, 0, 1, 0x65))
        assertEquals(true to listOf(0, 0, 0, 1, 0x65), norm(0, 0, 0, 1, 0x65))
        assertEquals(true to listOf(0, 0, 0, 1, 1, 2, 3, 4, 5), norm(0, 0, 0, 5, 1, 2, 3, 4, 5))
        // A first unit of 300 bytes has the prefix 00 00 01 2C, which also reads as a start code.
        assertEquals(true to listOf(0, 0, 0, 1) + List(300) { 0x41 } + listOf(0, 0, 0, 1, 0x65),
            norm(0, 0, 1, 0x2c, *IntArray(300) { 0x41 }, 0, 0, 0, 1, 0x65))
        val inner = byteArrayOf(9, 0, 0, 0, 2, 0x41, 0x42, 0, 0, 0, 9)
        assertTrue(normalizeAvc(inner, 1, 7)); assertEquals(listOf(9, 0, 0, 0, 1, 0x41, 0x42, 0, 0, 0, 9), inner.map(Byte::toInt))
        mapOf(
            "shorter than 4" to intArrayOf(0, 0, 1), "zero length" to intArrayOf(0, 0, 0, 0, 0, 0, 0, 1, 0x65),
            "length past end" to intArrayOf(0, 0, 0, 2, 0x65), "trailing 4 bytes" to intArrayOf(0, 0, 0, 2, 0x65, 0x66, 0, 0, 0, 1),
            "sign bit length" to intArrayOf(0x80, 0, 0, 1, 0x65), "prefix only" to intArrayOf(0, 0, 0, 2),
        ).forEach { (what, b) -> assertEquals(what, false, norm(*b).first) }
    }
}
