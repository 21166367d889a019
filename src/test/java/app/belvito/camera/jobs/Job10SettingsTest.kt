/*
 * Drives the Settings page through the real activity and checks each change against what
 * SettingsStore reads back. The stored defaults are read first, so every expected value is written
 * relative to them: toggles expect the negation, and the blackout delay expects 0 if it was
 * positive, else 15. The Friendly Name dialog gets refused inputs before an accepted one, and
 * after each refusal the stored name must still be the default. The row and toggle helpers differ
 * only in what they match; tapWhere then climbs to the clickable ancestor and taps that.
 */
package app.belvito.camera.jobs

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Switch
import app.belvito.camera.AppHarness
import app.belvito.camera.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: every setting changed on the Settings page is stored; a bad friendly name is refused. */
@RunWith(RobolectricTestRunner::class)
class Job10SettingsTest : JobUi() {
    /**
     * Matches the TextView whose text is the title; the tap lands on its nearest clickable
     * ancestor.
     */
    private fun AppHarness.row(title: String) = tapWhere(title) { (it as? android.widget.TextView)?.text?.toString() == title }
    /**
     * Switches are matched by content description rather than by text.
     */
    private fun AppHarness.toggle(title: String) = tapWhere(title) { it is Switch && it.contentDescription == title }

    @Test fun changesAreStoredAndBadNamesRefused() {
        AppHarness().use { h ->
            h.launch()
            // Two lenses must be listed first, because the Preferred Lens choice and the front
            // index below depend on them.
            h.await("lenses") { h.state.availableLenses.size == 2 }
            val defaults = SettingsStore(h.app).read()
            h.tap("Settings")

            h.row("Friendly Name")
            val dialog = h.awaitDialog()
            val name = h.all(dialog.window!!.decorView).first { it is EditText } as EditText
            // Whitespace alone is refused, and so are 32 two-byte characters: that makes 64 UTF-8
            // bytes, one over the 63-byte limit.
            for (bad in listOf("   ", "é".repeat(32))) {
                name.setText(bad)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                assertEquals("Enter a name from 1 to 63 UTF-8 bytes.", name.error?.toString())
                assertTrue(dialog.isShowing)
                assertEquals(defaults.friendlyName, SettingsStore(h.app).read().friendlyName)
            }
            // The surrounding spaces are trimmed before storing, as the expected "Desk Cam" below
            // shows.
            name.setText("  Desk Cam ")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertFalse(dialog.isShowing)

            h.row("Preferred Lens")
            h.pick(h.awaitDialog(), "Front")
            h.row("Default Max Quality")
            h.pick(h.awaitDialog(), "1080p 30fps")
            h.toggle("Allow Running While Locked")
            h.toggle("Auto Blackout Screen After 15s")
            h.toggle("Thermal Guard (Step down FPS above 43°C)")
            h.toggle("Auto-Switch to USB When Plugged In")
            h.toggle("Dim Screen Automatically on USB")

            // A fresh SettingsStore shows what was persisted, not just what the screen shows.
            val stored = SettingsStore(h.app).read()
            val front = h.state.availableLenses.first { it.frontFacing }.index
            assertEquals(defaults.copy(friendlyName = "Desk Cam", preferredLensIndex = front,
                defaultMaxWidth = 1920, defaultMaxHeight = 1080, defaultMaxFps = 30,
                allowStreamingWhenLocked = !defaults.allowStreamingWhenLocked,
                autoBlackoutDelaySec = if (defaults.autoBlackoutDelaySec > 0) 0 else 15,
                thermalGuardEnabled = !defaults.thermalGuardEnabled, autoSwitchToUsb = !defaults.autoSwitchToUsb,
                dimOnUsb = !defaults.dimOnUsb), stored)
            // The rows must display the new values, not only store them.
            assertTrue(h.shown("Desk Cam") && h.shown(h.state.availableLenses[front].name) && h.shown("1080p 30fps"))

            h.tap("Back")
            assertTrue("the Connect page shows the new name", h.shown("Desk Cam"))
        }
    }
}
