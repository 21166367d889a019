package app.belvito.camera.jobs

import app.belvito.camera.AppHarness
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.stubs.PcStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: streaming over Wi-Fi moves to adb (127.0.0.1:27480) when USB debugging is plugged in. */
@RunWith(RobolectricTestRunner::class)
class Job7AdbSwitchTest : JobUi() {
    @Test fun wifiStreamSwitchesToAdbWhenUsbIsPluggedIn() {
        AppHarness().use { h -> onAdbPort { PcStandIn.start(ADB_PORT, 0, System.out) }.use { usbPc ->
            h.streamByLink(token = "wifi9")
            assertEquals(TransportKind.Wifi, h.state.activeTransport)
            // The switch relies on autoSwitchToUsb being on by default.
            assertTrue(h.state.settings.autoSwitchToUsb)
            // The adb PC has no Hello yet, so any later one comes from the switch.
            assertEquals(0, usbPc.helloCount())

            h.usb(connected = true, adb = true)
            h.await("adb transport") { h.state.activeTransport == TransportKind.UsbAdb }
            h.awaitLine(usbPc, 0, "Hello .*transport=2 .*token=wifi9 ")
            h.awaitLine(usbPc, 0, "Frame .*flags=5")
            h.await("USB label") { h.texts().any { it.startsWith("LIVE • USB") } }

            // The best transport wins: the Wi-Fi PC gets no more frames.
            val mark = h.pc.mark()
            // 600 ms of looper time gives any frames still sent over Wi-Fi time to show up after
            // the mark.
            h.system.run(600)
            assertTrue(h.pc.lines().drop(mark).none { it.startsWith("Frame ") })
            assertTrue(usbPc.frames() > 0)
        } }
    }
}
