/*
 * Hands encoded video frames from a producer to a consumer through four reusable FrameSlots, with
 * every method synchronized. offer copies a frame into a free slot and queues it. take returns the
 * oldest slot, and the consumer must return it with recycle or the pool shrinks. After a reset, an
 * overflow or a failed copy, non-key frames are dropped until a keyframe arrives. On overflow or
 * failed copy, requestIdr asks the source for one. dropped counts discarded frames but never
 * config frames.
 */
package app.belvito.camera.transport

import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.Wire
import java.nio.ByteBuffer
import java.util.ArrayDeque

/** Small bounded frame queue that drops stale frames instead of catching up. */
class FrameQueue(
    private val requestIdr: () -> Unit,
    private val dropped: (Int) -> Unit,
) {
    constructor(requestIdr: () -> Unit) : this(requestIdr, {})

    private val free = ArrayDeque<FrameSlot>().apply { repeat(4) { add(FrameSlot()) } }
    private val ready = ArrayDeque<FrameSlot>()

    @get:Synchronized
    val depth: Int get() = ready.size
    /**
     * Starts true, so the first frame accepted must be a keyframe or config.
     */
    private var waitingIdr = true

    @Synchronized fun reset() {
        while (ready.isNotEmpty()) {
            val old = ready.removeFirst()
            if ((old.flags and Wire.CONFIG) == 0) dropped(1)
            free += old
        }
        waitingIdr = true
    }

    @Synchronized fun offer(
        data: ByteBuffer,
        pts: Long,
        seq: Int,
        flags: Int,
        profile: Profile,
        rotation: Int,
        lens: Int,
    ) {
        val config = (flags and Wire.CONFIG) != 0
        val keyframe = (flags and Wire.KEY) != 0
        // A config frame flushes the queue, so it leads and the next keyframe follows it.
        if (config) reset()
        if (waitingIdr && !keyframe && !config) { dropped(1); return }
        // Example: with three frames queued and a delta frame arriving, the queued non-config
        // frames are freed and counted, a keyframe is requested, and the delta is dropped. A
        // keyframe arriving instead would be queued.
        if (ready.size >= 3) {
            // Drop queued non-config frames and wait for a new keyframe.
            val current = ready.iterator()
            while (current.hasNext()) {
                val old = current.next()
                if ((old.flags and Wire.CONFIG) == 0) { current.remove(); free += old; dropped(1) }
            }
            waitingIdr = true
            requestIdr()
            if (!keyframe && !config) { dropped(1); return }
        }
        // Null when the consumer still holds slots it has not recycled.
        val slot = free.pollFirst()
        if (slot == null) {
            if (!config) dropped(1)
            return
        }
        if (slot.fill(data, pts, seq, flags, profile, rotation, lens)) {
            ready += slot
            if (keyframe) waitingIdr = false
        } else {
            free += slot
            if (!config) dropped(1)
            waitingIdr = true
            requestIdr()
        }
    }

    @Synchronized fun take(): FrameSlot? = ready.pollFirst()
    @Synchronized fun recycle(frame: FrameSlot) { free += frame }
}
