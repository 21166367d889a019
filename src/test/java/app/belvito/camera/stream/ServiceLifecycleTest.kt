package app.belvito.camera.stream

import android.content.Intent
import android.os.BatteryManager
import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: the foreground service's notification, screen lock and thermal guard. */
@RunWith(RobolectricTestRunner::class)
class ServiceLifecycleTest {
    /**
     * The Stop button is looked up by its title on the last foreground notification. The PC must
     * then log conn 1 closed by the phone, not a rejection.
     */
    @Test fun notificationStopEndsStream() {
        AppHarness().use { h ->
            h.streamWifi()
            val note = shadowOf(h.system.service).lastForegroundNotification
            assertNotNull("foreground notification", note)
            val stop = note!!.actions.orEmpty().single { it.title == "Stop" }
            stop.actionIntent.send()
            h.await("stopped") { h.state.connectionState == ConnectionState.Disconnected }
            h.awaitPc("Disconnected conn=1 reason=closed by phone")
        }
    }

    /**
     * Over ten frames after screen-off prove streaming continues when allowed. Once the setting is
     * false, a new screen-off must pause the stream and disconnect.
     */
    @Test fun screenOffPausesOnlyWhenLockedStreamingIsNotAllowed() {
        AppHarness().use { h ->
            h.streamWifi()
            h.system.service.updateSettings { it.copy(allowStreamingWhenLocked = true) }
            h.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            val mark = h.pc.mark()
            h.await("frames after screen off") { h.pc.lines().drop(mark).count { it.startsWith("Frame ") } > 10 }
            assertEquals(ConnectionState.Live, h.state.connectionState)

            h.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            h.system.service.updateSettings { it.copy(allowStreamingWhenLocked = false) }
            h.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            h.await("paused") { h.state.connectionState == ConnectionState.PausedByLock }
            h.awaitPc("Disconnected conn=1 reason=closed by phone")
            h.await("notice", 3_000) { "Camera paused while the phone was locked." in h.texts() }
        }
    }

    /**
     * 440 deci-degrees is 44.0 °C, which must halve 4000 kbps to 2000 and cap 30 fps at 15. At 380
     * both values return.
     */
    @Test fun hotBatteryHalvesBitrateAndCapsFrameRate() {
        AppHarness().use { h ->
            h.streamWifi()
            // The trailing space keeps kbps=4000 from matching a longer number such as 40000.
            h.awaitPc("Telemetry .*live=1280x720@30 kbps=4000 ")
            var mark = h.pc.mark()
            h.app.sendBroadcast(battery(tempDeciC = 440))
            h.awaitFrom(mark, "Telemetry battery=50 .*tempDeciC=440 .*live=1280x720@15 kbps=2000 ")
            mark = h.pc.mark()
            h.app.sendBroadcast(battery(tempDeciC = 380))
            h.awaitFrom(mark, "Telemetry .*tempDeciC=380 .*live=1280x720@30 kbps=4000 ")
        }
    }
}

/**
 * Level 50 of scale 100 is why the expected line reads battery=50.
 */
private fun battery(tempDeciC: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_TEMPERATURE, tempDeciC)
    .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
