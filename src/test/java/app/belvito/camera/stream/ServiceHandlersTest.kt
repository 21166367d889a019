package app.belvito.camera.stream

import android.content.Intent
import app.belvito.camera.AppHarness
import app.belvito.camera.flags
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.service.CamForegroundService
import app.belvito.camera.stubs.PcStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The service's handlers for what the PC sends: controls, rotation, torch, and lost peers. */
@RunWith(RobolectricTestRunner::class)
class ServiceHandlersTest {
    @Test fun cameraControlSwitchesLensAndZoomAndIsAcknowledged() {
        AppHarness().use { h ->
            h.streamWifi()
            // Lens 0 opens at zoom 1 in a 1..8 range, with no zoom request applied yet.
            h.awaitPc("Telemetry .*lens=0 live=1280x720@30 kbps=4000 zoom=1.0 min=1.0 max=8.0 appliedSeq=0")
            var mark = h.pc.mark()
            h.pc.command("lens 1")
            h.awaitFrom(mark, "Frame .* lens=1 ")
            // Switching to lens 1 narrows the range to 1..4.
            h.awaitFrom(mark, "Telemetry .*lens=1 live=1280x720@30 .* min=1.0 max=4.0 ")
            assertEquals(1, h.state.activeLensIndex)
            mark = h.pc.mark()
            // This is the first zoom command, so its telemetry acknowledges it with appliedSeq=1.
            h.pc.command("zoom 2.5")
            // The front lens zooms by crop, so the applied ratio comes back from the crop region (2.499..).
            h.awaitFrom(mark, "Telemetry .*lens=1 .* zoom=2\\.(5|49)\\d* min=1.0 max=4.0 appliedSeq=1 ")
            assertEquals(2.5f, h.state.currentZoom, 0.01f)
        }
    }

    @Test fun olderPcGetsDowngradedHelloAndTelemetry() {
        AppHarness().use { h ->
            // A PC that knows only the zoom-era Hello hangs up on the newer sizes.
            h.pc.command("maxhello 188")
            h.streamWifi()
            // Exactly two larger Hello sizes are refused before the 188-byte one is accepted.
            assertEquals(2, h.pc.lines().count { it.startsWith("Dropped Hello") })
            h.awaitPc("Hello .* bytes=188")
            val telemetry = h.awaitPc("Telemetry .*live=1280x720@30")
            // The downgraded telemetry leaves out the rotation field.
            assertFalse("rotation sent to an older PC: $telemetry", "rotation=" in telemetry)
        }
    }

    @Test fun rotateTurnsFramesAndIsRefusedWhilePcControlLocked() {
        AppHarness().use { h ->
            h.streamWifi()
            var mark = h.pc.mark()
            h.pc.command("rotate")
            h.awaitFrom(mark, "Telemetry .* rotation=1 locked=false")
            h.awaitFrom(mark, "Frame .* rotation=180 ")
            // The lock is set on the service directly, not by a PC command.
            h.system.service.setPcControlLocked(true)
            h.pc.command("rotate")
            // 300 ms lets the refused command be handled before the mark, so the next telemetry
            // reflects it.
            h.system.run(300)
            mark = h.pc.mark()
            h.awaitFrom(mark, "Telemetry ")
            // The first telemetry after the mark must still show one turn, now with locked=true,
            // and the settings keep that one turn.
            assertTrue(h.pc.lines().drop(mark).first { it.startsWith("Telemetry") }.contains(" rotation=1 locked=true"))
            assertEquals(1, h.state.settings.rotationQuarterTurns)
        }
    }

    @Test fun torchOnlyForActiveLensWithFlash() {
        AppHarness().use { h ->
            h.streamWifi()
            // Each torch request is answered with a telemetry: 0 no torch, 1 off, 2 on.
            var mark = h.pc.mark()
            // Lens 1 is not active yet, so this request only earns a telemetry reporting the torch
            // off.
            h.pc.command("torch 1 on")
            h.awaitFrom(mark, "Sent SetTorch")
            h.system.run(300)
            h.awaitFrom(mark, "Telemetry .* torch=1 ")
            assertFalse("torch for a lens that is not active", h.state.torchEnabled)
            mark = h.pc.mark()
            h.pc.command("torch 0 on")
            h.awaitFrom(mark, "Telemetry .* torch=2 ")
            assertTrue(h.state.torchEnabled)
            mark = h.pc.mark()
            // Changing to lens 1, which has no flash, turns the torch off and reports 0.
            h.pc.command("lens 1")
            h.awaitFrom(mark, "Telemetry .*lens=1 .* torch=0 ")
            assertFalse("torch left on for the front lens", h.state.torchEnabled)
            mark = h.pc.mark()
            h.pc.command("torch 1 on")
            h.awaitFrom(mark, "Sent SetTorch")
            h.system.run(300)
            // Lens 1 is now active but still reports 0, so the request is refused for lack of a
            // flash.
            h.awaitFrom(mark, "Telemetry .*lens=1 .* torch=0 ")
            assertFalse("torch on a lens without flash", h.state.torchEnabled)
        }
    }

    @Test fun lostActivePeerFallsBackThenLastLossEndsInError() {
        AppHarness().use { h ->
            PcStandIn.start(0, 0, System.out).use { usb ->
                h.streamWifi()
                // USB outranks Wi-Fi, so the stream moves to the USB peer.
                h.addUsbPeer(usb)
                usb.command("drop")
                // Highest frame sequence seen over USB; later Wi-Fi frames are told apart by a
                // larger seq.
                val lastUsb = usb.lines().filter { it.startsWith("Frame ") }.maxOf(::seq)
                h.await("back on Wi-Fi") { h.state.activeTransport == TransportKind.Wifi }
                // Frames made after the switch back; the first one must let the PC start decoding.
                val after = { h.pc.lines().filter { it.startsWith("Frame ") && seq(it) > lastUsb } }
                h.await("keyframe on Wi-Fi") { after().any { flags(it) and 1 != 0 } }
                // The first frame after the switch back must carry codec config.
                assertTrue(after().take(3).joinToString("\n"), flags(after().first()) and 2 != 0)
                assertEquals(ConnectionState.Live, h.state.connectionState)
                // With no peer left, losing Wi-Fi ends the stream in Error.
                h.pc.command("drop")
                h.await("error") { h.state.connectionState == ConnectionState.Error }
                assertTrue("reason: ${h.state.error}", !h.state.error.isNullOrBlank())
                // The reason must reach the Connect page within 3 s.
                h.await("reason on the Connect page", 3_000) { h.state.error!! in h.texts() }
            }
        }
    }
}

/** A second PC over adb, which outranks Wi-Fi: the start intent startUsbStream sends, on a free port instead of 27480. */
private fun AppHarness.addUsbPeer(usb: PcStandIn) {
    // Host, port and transport id as extras point the service at the USB peer. It then waits until
    // USB is active and more than two frames have arrived over it.
    app.startForegroundService(Intent(app, CamForegroundService::class.java)
        .putExtra("host", "127.0.0.1").putExtra("port", usb.port()).putExtra("transport", TransportKind.UsbAdb.id))
    await("USB active") { state.activeTransport == TransportKind.UsbAdb }
    await("frames over USB") { usb.frames() > 2 }
}

/**
 * Reads seq from a frame line; !! throws if it is absent.
 */
private fun seq(line: String) = Regex(" seq=(\\d+)").find(line)!!.groupValues[1].toInt()
