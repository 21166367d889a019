package app.belvito.camera.jobs

import android.widget.EditText
import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.stubs.PcStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: the PC address typed by hand (IPv4 and IPv6), a bad one refused, the draft kept across recreation. */
@RunWith(RobolectricTestRunner::class)
class Job3ManualAddressTest : JobUi() {
    /**
     * Found by content description, since the field's text changes as the test types.
     */
    private fun AppHarness.field() = all().first { it is EditText && it.contentDescription == "PC address" } as EditText

    @Test fun typedAddressConnectsAndStreams() {
        AppHarness().use { h -> ipv6StandIn().use { pc6 ->
            h.launch()
            h.tap("Enter IP Manually")
            assertTrue(h.shown("Enter PC Address"))

            // 99999 is above the largest TCP port, 65535, so the address is refused in the field.
            h.field().setText("127.0.0.1:99999")
            h.tap("Connect")
            assertEquals("Enter a PC address such as 192.168.1.20 or 192.168.1.20:27480", h.field().error?.toString())
            h.system.run(300)
            assertEquals(ConnectionState.Disconnected, h.state.connectionState)
            assertEquals(0, h.pc.connections())

            h.field().setText("[::1]:${pc6.port()}")
            h.tap("Connect")
            h.await("live over IPv6") { h.state.connectionState == ConnectionState.Live }
            // The reported host name is the address without brackets or port.
            assertEquals("::1", h.state.connectedHostName)
            h.awaitLine(pc6, 0, "Frame ")
            h.tap("Stop streaming")

            h.tap("Enter IP Manually")
            h.field().setText("127.0.0.1:${h.port}")
            // Recreation rebuilds the activity; the typed text must come back with no error
            // attached.
            h.controller.recreate()
            h.system.run(100)
            assertEquals("127.0.0.1:${h.port}", h.field().text.toString())
            assertNull(h.field().error)
            h.tap("Connect")
            h.await("live") { h.state.connectionState == ConnectionState.Live }
            assertEquals("127.0.0.1", h.state.connectedHostName)
            h.awaitPc("Frame ")
        } }
    }

    /** A PC stand-in listening on the IPv6 loopback address. */
    private fun ipv6StandIn(): PcStandIn {
        val old = System.getProperty("bind")
        System.setProperty("bind", "::1")
        try { return PcStandIn.start(0, 0, System.out) }
        finally { if (old == null) System.clearProperty("bind") else System.setProperty("bind", old) }
    }
}
