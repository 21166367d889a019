/*
 * Exercises the service's diagnostics: its dump output, the debug broadcasts and the event ring in
 * PCamLog. dump calls Service.dump by reflection and returns its non-empty lines. debug sends one
 * broadcast and runs the system for 100 ms. since returns ring entries missing from an earlier
 * snapshot, which is how each test isolates the events its own steps caused. The DUMP permission
 * and the log level set in a test carry through its later steps, so their order matters.
 */
package app.belvito.camera.stream

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import app.belvito.camera.AppHarness
import app.belvito.camera.frames
import app.belvito.camera.flags
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.diagnostics.EventRing
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Job 12: dumpsys, the debug broadcasts and the event ring. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /**
     * PCamLog is reached statically, so a level set by one test would carry into the next; null
     * restores the default.
     */
    @After fun defaultLogLevel() = PCamLog.level(null)

    @Test fun dumpListsStateAndEventsWithoutTheToken() {
        AppHarness().use { h ->
            // The token is the PC's port, which the phone logs on connecting: the log has to hide it.
            val token = h.port.toString()
            // Pairing by deep link brings up a confirmation dialog, and pressing its positive
            // button starts the Wi-Fi connection.
            h.launch("belvito://pair?host=127.0.0.1&port=${h.port}&token=$token")
            h.await("dialog") { h.dialog != null }
            h.dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            h.await("live") { h.state.connectionState == ConnectionState.Live }
            h.awaitPc("Hello .* token=$token ")

            val short = dump(h)
            // --capabilities adds the per-lens mode lines that the plain dump leaves out.
            val full = dump(h, "--capabilities")
            assertTrue(full[0], full[0].startsWith("model=") && "androidApi=35" in full[0])
            assertTrue(full.contains("connection=Live transport=Wifi"))
            assertTrue("capabilities list modes", full.any { it.startsWith("mode lens=0 id=0 ") })
            assertFalse(short.any { it.startsWith("mode lens=") })
            val header = full.indexOfFirst { it.startsWith("Recent events (") }
            // The count in the header must equal the number of lines after it, with 300 as the
            // fixed denominator, so the events close the dump.
            assertEquals("Recent events (${full.size - header - 1}/300)", full[header])

            val ring = PCamLog.events.ring.snapshot().map { it.message }
            // The port is logged as <redacted>, since here it equals the token.
            assertTrue(ring.any { it.startsWith("Connecting transport=Wifi port=<redacted>") })
            assertTrue(ring.none { token in it })
            assertTrue((short + full).none { token in it })
        }
    }

    @Test fun setLogLevelNeedsDumpAndChangesWhatIsLogged() {
        AppHarness().use { h ->
            h.streamWifi()
            var seen = PCamLog.events.ring.snapshot().toSet()
            debug(h, "SET_LOG_LEVEL", "level" to "LOUD")
            // Without DUMP, even an invalid level produces no warning, which shows the sender was
            // ignored.
            assertTrue("a sender without DUMP was heard", since(seen).none { it.message == "Invalid diagnostic level" })
            shadowOf(h.app).grantPermissions(Manifest.permission.DUMP)
            debug(h, "SET_LOG_LEVEL", "level" to "LOUD")
            // seen is still the snapshot taken before the first send, and only the second send,
            // made with DUMP granted, can have produced this warning.
            assertTrue(since(seen).any { it.level == Level.WARN && it.message == "Invalid diagnostic level" })

            // Applied zooms are logged at most once a second (the opening zoom counts): each zoom
            // below comes more than a second after the one before, so it would be logged.
            debug(h, "SET_LOG_LEVEL", "level" to "DEBUG")
            // Waits 1.1 s so the once-a-second limit started by the opening zoom has passed before
            // zoom 2.
            h.system.run(1_100)
            h.pc.command("zoom 2")
            h.await("debug line") { since(seen).any { it.level == Level.DEBUG && it.message.startsWith("Applied zoom=2.0") } }
            // Another 1.1 s, so zoom 3 also falls outside the limit and would be logged if DEBUG
            // were still on.
            h.system.run(1_100)
            debug(h, "SET_LOG_LEVEL", "level" to "DEFAULT")
            // A fresh snapshot, so the earlier DEBUG line for zoom 2 does not count against the
            // check below.
            seen = PCamLog.events.ring.snapshot().toSet()
            val mark = h.pc.mark()
            h.pc.command("zoom 3")
            // appliedSeq=2 confirms the second zoom took effect before the absence of DEBUG lines
            // is checked.
            h.await("zoom 3 applied") { h.pc.lines().drop(mark).any { it.contains(Regex("Telemetry .* zoom=3.0 .*appliedSeq=2 ")) } }
            assertTrue(since(seen).none { it.level == Level.DEBUG })
        }
    }

    @Test fun forceKeyframeDumpStateAndSimulatedThermal() {
        AppHarness().use { h ->
            shadowOf(h.app).grantPermissions(Manifest.permission.DUMP)
            h.streamWifi()
            // Right after the opening keyframe the next periodic one is 2 s (60 frames) away.
            h.await("first keyframe") { frames(h).any { flags(it) and 1 != 0 } }
            var mark = h.pc.mark()
            debug(h, "FORCE_KEYFRAME")
            h.await("forced keyframe") { frames(h, mark).any { flags(it) and 1 != 0 } }
            // The forced keyframe must come within 15 frames of the broadcast, well before the
            // periodic one 60 frames away.
            assertTrue(frames(h, mark).indexOfFirst { flags(it) and 1 != 0 } < 15)

            // DUMP_STATE writes the dump to logcat under this tag; counting first leaves only its
            // new lines to check.
            val logged = ShadowLog.getLogsForTag("GoodOldCam/Svc").size
            debug(h, "DUMP_STATE")
            val lines = ShadowLog.getLogsForTag("GoodOldCam/Svc").drop(logged).map { it.msg }
            assertTrue(lines.any { it.startsWith("model=") })
            assertTrue(lines.any { it.startsWith("mode lens=0 ") })
            // A nonzero idrRequests count shows the forced keyframe was recorded.
            assertTrue(lines.any { it.startsWith("framesEncoded=") && !it.contains("idrRequests=0 ") })
            assertTrue(lines.any { it.startsWith("Recent events (") })

            mark = h.pc.mark()
            debug(h, "SIMULATE_THERMAL", "status" to 3)
            // Status 3 drops the stream to 15 fps and 2000 kbps at the same size.
            h.awaitFrom(mark, "Telemetry .* thermal=3 .*live=1280x720@15 kbps=2000 ")
            assertTrue(dump(h).any { "thermalStatus=3 " in it })
            mark = h.pc.mark()
            // -1 ends the simulation: telemetry returns to thermal 0 and to the 30 fps, 4000 kbps
            // profile.
            debug(h, "SIMULATE_THERMAL", "status" to -1)
            h.awaitFrom(mark, "Telemetry .* thermal=0 .*live=1280x720@30 kbps=4000 ")
        }
    }
}

/**
 * args are passed through as dumpsys arguments, and blank lines are dropped from the result.
 */
private fun dump(h: AppHarness, vararg args: String): List<String> {
    val out = StringWriter()
    // Service.dump is protected: dumpsys reaches it through the binder, the test by reflection.
    PrintWriter(out).use {
        // FileDescriptor() is an unattached descriptor; the output goes through the PrintWriter.
        ReflectionHelpers.callInstanceMethod<Unit>(h.system.service, "dump", ClassParameter.from(FileDescriptor::class.java, FileDescriptor()),
            ClassParameter.from(PrintWriter::class.java, it), ClassParameter.from(Array<String>::class.java, arrayOf(*args)))
    }
    // out is read only after use has closed the writer, so everything printed has been flushed
    // into it.
    return out.toString().lines().filter { it.isNotEmpty() }
}

/** Sends a debug broadcast as `adb shell am broadcast` would, and lets the app handle it. */
private fun debug(h: AppHarness, name: String, extra: Pair<String, Any>? = null) {
    val intent = Intent("app.belvito.camera.DEBUG_$name")
    // Only String and Int extras are attached; a value of any other type is left off, as is a
    // missing extra.
    when (val value = extra?.second) {
        is String -> intent.putExtra(extra.first, value)
        is Int -> intent.putExtra(extra.first, value)
    }
    h.app.sendBroadcast(intent)
    // 100 ms of system time lets the receiver run before the caller checks the results.
    h.system.run(100)
}

/**
 * Entries already in seen are removed by equality, leaving those logged since that snapshot.
 */
private fun since(seen: Set<EventRing.Entry>) = PCamLog.events.ring.snapshot().filter { it !in seen }
