/*
 * Filters messages by a minimum priority per tag and writes them, redacted, flattened to one line
 * and length-capped, to both the ring and the output.
 */
package app.belvito.camera.diagnostics

class EventLog(private val output: LogOutput, val ring: EventRing = EventRing()) {
    /**
     * Indexed by Tag ordinal and replaced whole, never mutated in place.
     */
    @Volatile private var thresholds = IntArray(Tag.entries.size) { Level.INFO.priority }

    fun thresholds(value: IntArray) { thresholds = value.copyOf() }
    fun level(value: Level) { thresholds = IntArray(Tag.entries.size) { value.priority } }
    fun enabled(tag: Tag, level: Level): Boolean = level.priority >= thresholds[tag.ordinal]

    /**
     * The message lambda runs only when the level passes.
     */
    inline fun emit(tag: Tag, level: Level, message: () -> String) {
        if (enabled(tag, level)) write(tag, level, message())
    }

    fun write(tag: Tag, level: Level, message: String) {
        val safe = Redact.text(message).replace('\n', ' ').replace('\r', ' ').take(1600)
        ring.add(System.currentTimeMillis(), tag, level, safe)
        output.write(tag, level, safe)
    }

    fun dumpLine(line: String) = output.write(Tag.Svc, Level.INFO, Redact.text(line).take(3200))
}
