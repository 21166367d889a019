package app.belvito.camera.diagnostics

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Stream totals since the service started. */
class StreamCounters {
    /** Encoded access units handed to the peers. */
    val frames = AtomicLong()
    /** Encoded bytes handed to the peers. */
    val bytes = AtomicLong()
    val drops = AtomicInteger()
    /** Keyframe requests passed to the encoder. */
    val idrs = AtomicInteger()
    val reconnects = AtomicInteger()
}
