package app.belvito.camera.diagnostics

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** The most recent events, oldest first; the oldest is dropped once [capacity] is reached. */
class EventRing(private val capacity: Int = 300) {
    class Entry(val timeMs: Long, val tag: Tag, val level: Level, val message: String) {
        fun line(): String =
            "${SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date(timeMs))} ${level.name.first()}/${tag.name} $message"
    }

    private val entries = ArrayDeque<Entry>()

    @Synchronized fun add(timeMs: Long, tag: Tag, level: Level, message: String) {
        if (entries.size == capacity) entries.removeFirst()
        entries.addLast(Entry(timeMs, tag, level, message))
    }

    @Synchronized fun snapshot(): List<Entry> = entries.toList()
}
