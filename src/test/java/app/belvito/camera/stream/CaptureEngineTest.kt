package app.belvito.camera.stream

import app.belvito.camera.AppHarness
import app.belvito.camera.frames
import app.belvito.camera.flags
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.stubs.PhoneDevices
import app.belvito.camera.stubs.StubMediaCodec
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Job 8, the capture engine: what the PC receives from the camera and encoder, and how it reacts. */
@RunWith(RobolectricTestRunner::class)
class CaptureEngineTest {
    @Test fun streamOpensWithCodecConfigThenKeyframe() {
        AppHarness().use { h ->
            h.streamWifi()
            h.await("10 frames") { frames(h).size >= 10 }
            val first = frames(h).take(10).map(::flags)
            // Index of the first keyframe, or -1 if none arrived among the ten, which the next
            // assertion rejects through key > 0.
            val key = first.indexOfFirst { it and 1 != 0 }
            // Parameter sets first, nothing a decoder could not start on before the keyframe, and
            // parameter sets again right before any keyframe (the opening one may be repeated).
            assertTrue("codec config, then a keyframe: $first", key > 0 && first.take(key).all { it and 2 != 0 })
            // Reading first[it - 1] holds up only because the previous assertion has already ruled
            // out a keyframe at index 0.
            assertTrue("keyframe without codec config: $first", first.indices.all { first[it] and 1 == 0 || first[it - 1] and 2 != 0 })
            // A frame with neither bit set is an ordinary delta frame.
            assertTrue("then plain frames: $first", first.drop(key + 1).any { it and 3 == 0 })
        }
    }

    @Test fun bitrateOnlyChangeKeepsEncoderRunning() {
        AppHarness().use { h ->
            h.streamWifi()
            // 720p at 30 fps and 4000 kbps is the profile reached first. The command below keeps
            // size and frame rate and halves only the bitrate.
            h.awaitPc("Telemetry .*live=1280x720@30 kbps=4000")
            h.await("one encoder") { StubMediaCodec.bySurface.size == 1 }
            val encoder = StubMediaCodec.bySurface.values.single()
            val before = encoder.framesEncoded
            val events = PCamLog.events.ring.snapshot().toSet()
            // Size of the newest plain frame at 4000 kbps, the baseline for the drop checked after
            // the change.
            val bigFrame = frameBytes(frames(h).last { flags(it) and 3 == 0 })
            val mark = h.pc.mark()
            var restarted = false
            h.pc.command("profile 1280x720@30 2000")
            h.await("telemetry with 2000 kbps") {
                // The await block is run repeatedly, so it doubles as a watcher. Any moment
                // outside Live, or with a zero width, during the wait marks the stream as
                // restarted.
                if (h.state.connectionState != ConnectionState.Live || h.state.currentWidth == 0) restarted = true
                h.pc.lines().drop(mark).any { it.contains(Regex("Telemetry .*live=1280x720@30 kbps=2000 ")) }
            }
            // Only frames after the mark count, and one must fall under two thirds of the
            // baseline. With 1200 bytes before, it needs fewer than 800.
            h.await("smaller frames") { frames(h, mark).lastOrNull { flags(it) and 3 == 0 }?.let(::frameBytes)?.let { it < bigFrame * 2 / 3 } == true }
            assertFalse("stream left Live or dropped its profile", restarted)
            assertSame("encoder replaced", encoder, StubMediaCodec.bySurface.values.single())
            // The same encoder kept counting past its earlier total, so it was neither swapped nor
            // reset.
            assertTrue("encoder count restarted", encoder.framesEncoded > before)
            val added = PCamLog.events.ring.snapshot().filter { it !in events }.map { it.message }
            assertTrue("capture restarted: $added", added.none { it.startsWith("Capture starting") })
            assertEquals(2000, h.state.currentBitrateKbps)
        }
    }

    @Test fun encoderThatFailsToStartFallsBackToNextAttempt() {
        val previous = ShadowLog.stream
        // Fail exactly the first start: the fault is cleared as soon as the engine logs the failure.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            // Runs for every log line Robolectric writes, and still forwards the line to the
            // previous stream so no output is lost.
            override fun println(x: String?) {
                if (x?.contains("Encoder attempt failed") == true) PhoneDevices.clearEncoderFaults()
                previous?.println(x)
            }
        }
        try {
            AppHarness().use { h ->
                PhoneDevices.failEncoder(PhoneDevices.ENCODER, PhoneDevices.Stage.START)
                val events = PCamLog.events.ring.snapshot().toSet()
                h.streamWifi()
                val added = PCamLog.events.ring.snapshot().filter { it !in events }.map { it.message }
                // The attempt numbers in the log show the first start failing and the second one
                // running.
                assertTrue("first attempt failed: $added", added.any { it.startsWith("Encoder attempt failed") && "attempt=1/" in it })
                assertTrue("second attempt ran: $added", added.any { it.startsWith("Capture starting") && "attempt=2/" in it })
                // The retried stream still opens with codec config.
                assertTrue(frames(h).first().let(::flags) and 2 != 0)
            }
        } finally {
            // ShadowLog.stream is shared, so the hook is removed even when an assertion fails.
            ShadowLog.stream = previous
        }
    }

    @Test fun cameraDisconnectEndsStreamWithReasonOnConnectPage() {
        AppHarness().use { h ->
            h.streamWifi()
            assertTrue("rear camera open", PhoneDevices.disconnectCamera(PhoneDevices.REAR))
            // The error text must reach both the state and, within 3 s, the Connect page, and the
            // PC must log the disconnection.
            h.await("error") { h.state.connectionState == ConnectionState.Error }
            assertEquals("Camera disconnected", h.state.error)
            h.await("reason on the Connect page", 3_000) { "Camera disconnected" in h.texts() }
            h.awaitPc("Disconnected conn=1")
        }
    }
}

/**
 * Reads the byte count from a frame line; a line without bytes= throws through !!.
 */
private fun frameBytes(line: String) = Regex("bytes=(\\d+)").find(line)!!.groupValues[1].toInt()
