package app.belvito.camera.jobs

import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.stubs.PhoneDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 6: "Start USB Camera" looks for a tethered PC (none answers here: no USB network interface),
 * then uses adb when USB debugging is the only USB link, else opens the USB code scanner.
 */
@RunWith(RobolectricTestRunner::class)
class Job6UsbPairingTest : JobUi() {
    private val searching = "Looking for your PC over USB…"

    @Test fun noTetheredPcFallsBackToScannerOrAdb() {
        onAdbPort { AppHarness(pcPort = ADB_PORT) }.use { h ->
            h.launch()
            // Tethering is on, so adb is not the only link: the search ends on the USB scanner.
            h.usb(connected = true, adb = true, rndis = true)
            h.tap("Start USB Camera")
            assertTrue(h.shown("Pair over USB") && h.shown(searching))
            h.drawTextureViews()
            h.system.run(200)
            assertNull("the camera waits while searching", PhoneDevices.qrPreviewSize())
            h.await("search over", 6_000) { !h.shown(searching) }
            h.awaitScanner()
            assertTrue(h.shown("Scan the USB pairing code shown by Good Old Cam on your PC."))
            assertEquals(ConnectionState.Disconnected, h.state.connectionState)
            assertEquals(0, h.pc.helloCount())
            h.tap("Back")

            // Only USB debugging: the search falls through to adb's reverse port.
            h.usb(connected = true, adb = true)
            h.tap("Start USB Camera")
            assertTrue(h.shown(searching))
            h.await("live over adb", 8_000) { h.state.connectionState == ConnectionState.Live }
            assertEquals(TransportKind.UsbAdb, h.state.activeTransport)
            h.awaitPc("Hello .*transport=2 ")
            h.awaitPc("Frame ")
            assertTrue(h.texts().any { it.startsWith("LIVE • USB") })
        }
    }
}
