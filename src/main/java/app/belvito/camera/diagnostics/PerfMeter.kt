package app.belvito.camera.diagnostics

import app.belvito.camera.api.CamUiState

/** Measures the stream's frame rate and bitrate from the counters, once a second while streaming. */
class PerfMeter(private val counters: StreamCounters) {
    var fps = 0.0
        private set
    var bitrateKbps = 0L
        private set
    private var lastMs = 0L
    private var lastFrames = 0L
    private var lastBytes = 0L
    private var lastLine = 0L

    /** Starts measuring afresh, as on a transport change. */
    fun start(nowMs: Long) {
        lastMs = nowMs; lastFrames = counters.frames.get(); lastBytes = counters.bytes.get()
        fps = 0.0; bitrateKbps = 0; lastLine = nowMs
    }

    fun sample(nowMs: Long, events: EventLog, state: CamUiState, queueDepth: Int, thermal: Int, appliedSeq: Int, zoom: Float) {
        val elapsed = nowMs - lastMs
        if (elapsed <= 0) return
        val frames = counters.frames.get(); val bytes = counters.bytes.get()
        fps = (frames - lastFrames) * 1000.0 / elapsed
        bitrateKbps = (bytes - lastBytes) * 8 / elapsed
        lastMs = nowMs; lastFrames = frames; lastBytes = bytes
        // The periodic perf line goes out every 10 s.
        if (nowMs - lastLine >= 10_000 && events.enabled(Tag.Svc, Level.INFO)) {
            lastLine = nowMs
            events.write(Tag.Svc, Level.INFO, "Perf fps=${"%.1f".format(java.util.Locale.ROOT, fps)} kbps=$bitrateKbps " +
                "size=${state.currentWidth}x${state.currentHeight} queue=$queueDepth thermal=$thermal " +
                "zoom=$zoom controlSeq=${appliedSeq.toUInt()} drops=${counters.drops.get()}")
        }
    }
}
