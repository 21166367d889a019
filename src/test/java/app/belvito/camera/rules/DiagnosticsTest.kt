/*
 * Runs EventLog and EventRing through a sink that records every emitted line as "LEVEL/Tag
 * message" in out. The tests can then compare the exact text the sink received with what the ring
 * kept. They cover global and per-tag thresholds, lazy building of messages and dump lines that
 * bypass the filters. They also cover redaction of remembered secrets before length caps, and how
 * many of the newest entries the ring keeps.
 */
package app.belvito.camera.rules

import app.belvito.camera.diagnostics.EventLog
import app.belvito.camera.diagnostics.EventRing
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.Redact
import app.belvito.camera.diagnostics.Tag
import org.junit.Assert.*
import org.junit.Test

class DiagnosticsTest {
    private val out = mutableListOf<String>()
    /**
     * JUnit 4 creates a new test class instance for each test method, so every test starts with an
     * empty out and a fresh log.
     */
    private val log = EventLog({ tag, level, message -> out += "${level.name}/${tag.name} $message" })

    @Test fun thresholds() {
        var built = 0
        // built counts how many message lambdas actually ran; only the INFO one is built under the
        // starting threshold, so the DEBUG message is never formatted.
        log.emit(Tag.Cam, Level.DEBUG) { built++; "hidden" }
        log.emit(Tag.Cam, Level.INFO) { built++; "shown" }
        assertEquals(1, built)
        // Only an entry that passes the threshold reaches both the sink and the ring.
        assertEquals(listOf("INFO/Cam shown"), out)
        assertEquals(listOf("shown"), log.ring.snapshot().map { it.message })
        log.level(Level.VERBOSE)
        assertTrue(Tag.entries.all { log.enabled(it, Level.VERBOSE) })
        // Per-tag thresholds are copied: later edits of the caller's array have no effect.
        val levels = IntArray(Tag.entries.size) { Level.WARN.priority }.also { it[Tag.Net.ordinal] = Level.ERROR.priority }
        // The array holds one priority per tag, indexed by Tag ordinal: every tag is at WARN
        // except Net, which is at ERROR.
        log.thresholds(levels)
        levels[Tag.Net.ordinal] = Level.VERBOSE.priority
        assertFalse(log.enabled(Tag.Net, Level.WARN))
        assertTrue(log.enabled(Tag.Net, Level.ERROR))
        assertTrue(log.enabled(Tag.Usb, Level.WARN))
        // Usb took WARN from the array, so INFO is now refused for it.
        assertFalse(log.enabled(Tag.Usb, Level.INFO))
        // Dump lines skip thresholds and the ring.
        log.level(Level.ERROR)
        // The line is still written while the global level is ERROR. It goes out as Svc at INFO
        // with its newline kept.
        log.dumpLine("state\nnext")
        assertEquals("INFO/Svc state\nnext", out.last())
        // The ring still holds only the single earlier entry.
        assertEquals(1, log.ring.snapshot().size)
    }

    @Test fun redactedFlattenedAndCapped() {
        val token = "Zq81-tokenOnlyInThisTest"
        // An empty string is remembered as well; the abc check below shows that text containing no
        // secret passes through unchanged.
        Redact.remember(token)
        Redact.remember("")
        log.write(Tag.Net, Level.WARN, "pair token=$token\r\nagain:$token")
        // Each occurrence of the token becomes <redacted>, and the CR and LF each become a space,
        // so the message ends up on one line.
        val expected = "pair token=<redacted>  again:<redacted>"
        assertEquals("WARN/Net $expected", out.last())
        assertEquals(expected, log.ring.snapshot().last().message)
        assertEquals("abc", Redact.text("abc"))
        // Redaction happens before the cap, so a token cut by the cap leaks no part of itself.
        log.write(Tag.Net, Level.INFO, "x".repeat(1595) + token)
        val capped = log.ring.snapshot().last().message
        assertEquals(1600, capped.length)
        assertFalse(capped.contains(token.take(4)))
        // Dump lines have a larger cap of 3200 characters, counted without the "INFO/Svc " prefix
        // that the test sink adds.
        log.dumpLine("y".repeat(3195) + token + "z".repeat(100))
        assertEquals(3200, out.last().removePrefix("INFO/Svc ").length)
        // This searches every line the sink received, not only the last one.
        assertFalse(out.joinToString("\n").contains(token.take(4)))
    }

    @Test fun ringKeepsNewest() {
        val ring = EventRing()
        repeat(305) { ring.add(it.toLong(), Tag.App, Level.INFO, "e$it") }
        val kept = ring.snapshot()
        assertEquals(300, kept.size)
        // Of the 305 entries, e0 to e304, the five oldest were dropped, so the default ring holds
        // 300.
        assertEquals(listOf("e5", "e304"), listOf(kept.first().message, kept.last().message))
        val small = EventRing(2)
        listOf("a", "b", "c").forEach { small.add(0, Tag.Usb, Level.WARN, it) }
        assertEquals(listOf("b", "c"), small.snapshot().map { it.message })
        // line() renders a time of day with milliseconds, the level's first letter, the tag and
        // the message; only the shape of the time is matched, not its digits.
        assertTrue(small.snapshot().last().line().matches(Regex("""\d\d:\d\d:\d\d\.\d{3} W/Usb c""")))
    }
}
