package app.belvito.camera.jobs

import android.os.Build
import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1 (and 2): the Connect page, its USB card, the PCs found over mDNS, and the notice with Cancel. */
@RunWith(RobolectricTestRunner::class)
class Job1ConnectPageTest : JobUi() {
    @Test fun connectPageListsPcsFollowsUsbAndStreams() {
        // A PC that accepts the connection but never answers keeps the phone connecting.
        AppHarness().use { h -> ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { silent ->
            h.launch()
            // With no PC announced yet, the count reads "0 Found".
            assertTrue(h.texts().containsAll(listOf("Good Old Cam", Build.MODEL, "0 Found", "Connect with USB")))

            h.usb(connected = true, adb = true)
            assertTrue(h.shown("USB Cable Detected"))
            assertTrue(h.shown("USB debugging is on. Open Good Old Cam and tap Start USB Camera."))
            // Adding rndis to the same cable changes the card's advice to the tethering text.
            h.usb(connected = true, adb = true, rndis = true)
            assertTrue(h.shown("With USB tethering on, tap Start USB Camera to connect to Good Old Cam."))
            h.usb(connected = false)
            assertTrue(h.shown("Connect with USB") && !h.shown("USB Cable Detected"))

            h.system.announcePc("Studio PC", "127.0.0.1", h.port)
            h.await("Studio PC listed") { "1 Found" in h.texts() && h.shown("Studio PC") }
            h.system.announcePc("Busy PC", "127.0.0.1", silent.localPort)
            h.await("Busy PC listed") { "2 Found" in h.texts() && h.shown("Busy PC") }

            h.tap("Connect to Busy PC")
            h.await("connecting notice") { h.shown("Connecting to PC…") && h.shown("Cancel") }
            assertEquals(ConnectionState.Connecting, h.state.connectionState)
            // While one connection is pending, the other PC's button is disabled.
            assertFalse("other PCs wait while connecting", h.view("Connect to Studio PC")!!.isEnabled)
            h.tap("Cancel")
            h.await("cancelled") { h.state.connectionState == ConnectionState.Disconnected && !h.shown("Cancel") }
            assertFalse(h.shown("Connecting to PC…"))

            h.tap("Connect to Studio PC")
            h.await("live") { h.state.connectionState == ConnectionState.Live && h.shown("Stop streaming") }
            assertEquals("Studio PC", h.state.connectedHostName)
            // A PC found on Wi-Fi is expected to report transport=1, while the adb tests expect 2.
            h.awaitPc("Hello name=${Build.MODEL} transport=1 ")
            // The first frames here are expected at 1280x720.
            h.awaitPc("Frame .*size=1280x720")
        } }
    }
}
