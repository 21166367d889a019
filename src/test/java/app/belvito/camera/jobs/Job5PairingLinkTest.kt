/*
 * Opens the app through a pairing link, checks the confirmation dialog, and streams once the user
 * confirms. A malformed link is then delivered to the running activity through newIntent. It must
 * produce only a toast, leaving the live stream and the single Hello as they were.
 */
package app.belvito.camera.jobs

import android.app.AlertDialog
import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 5: a belvito://pair link opens the app, is confirmed and streams; a bad link is refused. */
@RunWith(RobolectricTestRunner::class)
class Job5PairingLinkTest : JobUi() {
    @Test fun linkIsConfirmedAndStreamsBadLinkRefused() {
        AppHarness().use { h ->
            h.launch("belvito://pair?host=127.0.0.1&port=${h.port}&token=secret1")
            val dialog = h.awaitDialog()
            assertEquals("Connect to this PC?", shadowOf(dialog).title.toString())
            assertEquals(ConnectionState.Disconnected, h.state.connectionState)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            h.await("live") { h.state.connectionState == ConnectionState.Live }
            h.awaitPc("Hello .*transport=1 .*token=secret1 ")
            // The exact flags value is matched, not just any frame.
            h.awaitPc("Frame .*flags=5")

            // A second, broken link arrives while streaming: refused with a message, no dialog.
            h.controller.newIntent(link("belvito://pair?host=x"))
            h.system.run(200)
            assertEquals("Invalid Good Old Cam pairing code", ShadowToast.getTextOfLatestToast())
            // No dialog means the link was refused before any confirmation was asked for.
            assertNull(h.dialog)
            assertEquals(ConnectionState.Live, h.state.connectionState)
            // One Hello in total shows the bad link started no second connection.
            assertEquals(1, h.pc.helloCount())
        }
    }
}
