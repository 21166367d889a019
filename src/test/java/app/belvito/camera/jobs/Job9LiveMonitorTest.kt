package app.belvito.camera.jobs

import android.app.AlertDialog
import android.widget.EditText
import android.widget.SeekBar
import app.belvito.camera.AppHarness
import app.belvito.camera.R
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.camera.CaptureSize
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: the live monitor's controls, checked on the phone's state and on what the PC receives. */
@RunWith(RobolectricTestRunner::class)
class Job9LiveMonitorTest : JobUi() {
    /**
     * Compared within 0.01, since zooms such as 2.828 are floats.
     */
    private fun AppHarness.awaitZoom(zoom: Float) =
        await("zoom $zoom") { abs(state.currentZoom - zoom) < 0.01f }

    @Test fun cameraControlsReachThePc() {
        AppHarness().use { h ->
            h.streamByLink()
            val pc = h.pc

            h.tap("Choose capture resolution")
            h.pick(h.awaitDialog(), "1920×1080")
            h.await("1080p") { h.state.captureSize == CaptureSize(1920, 1080) && h.shown("Resolution   1080p  ▾") }
            // Matches only a frame line with the new size.
            h.awaitLine(pc, pc.mark(), "Frame .*size=1920x1080 ")

            var mark = pc.mark()
            h.tap(h.app.getString(R.string.rotate_action))
            // Settings count quarter turns, so one tap stores 1, and telemetry reports rotation=1.
            assertEquals(1, h.state.settings.rotationQuarterTurns)
            assertTrue(h.shown("↻ 90°"))
            h.awaitLine(pc, mark, "Telemetry .*rotation=1 ")
            h.awaitLine(pc, mark, "Frame .*rotation=180 ")

            mark = pc.mark()
            h.tap("Zoom to 2×")
            h.awaitZoom(2f)
            h.awaitLine(pc, mark, "Telemetry .* zoom=2.0 ")
            h.tap("Zoom in")
            // One Zoom in step goes from 2.0 to 2.1.
            h.awaitZoom(2.1f)

            // A drag of the zoom slider to its middle: the geometric mean of 1x..8x.
            val slider = h.all().first { it is SeekBar && it.contentDescription == "Camera zoom" } as SeekBar
            // The listener is called by hand in start, change, stop order as a real drag would,
            // with fromUser true.
            val drag = shadowOf(slider).onSeekBarChangeListener
            drag.onStartTrackingTouch(slider); slider.progress = 500
            drag.onProgressChanged(slider, 500, true); drag.onStopTrackingTouch(slider)
            // Progress 500 is the slider's middle; sqrt(1 × 8) ≈ 2.828.
            h.awaitZoom(2.828f)

            h.tap("Enter lens zoom")
            val dialog = h.awaitDialog()
            val entry = dialog.window!!.decorView.let { h.all(it) }.first { it is EditText } as EditText
            entry.setText("9")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // 9 is above the 8× maximum, so the entry is marked with an error and the dialog stays
            // open.
            assertEquals("Enter a zoom within 1× – 8×", entry.error?.toString())
            assertTrue(dialog.isShowing)
            // Running the looper before checking shows the refused value never reached the camera.
            h.system.run(300)
            assertEquals(2.828f, h.state.currentZoom, 0.01f)
            mark = pc.mark()
            // A comma decimal separator is accepted: "3,5" sets 3.5.
            entry.setText("3,5")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertFalse(dialog.isShowing)
            h.awaitZoom(3.5f)
            h.awaitLine(pc, mark, "Telemetry .* zoom=3.5 ")

            mark = pc.mark()
            h.tap("Turn torch on")
            assertTrue(h.state.torchEnabled && h.shown("Turn torch off"))
            // Telemetry printed after the mark must report the torch change.
            h.awaitLine(pc, mark, "Telemetry .*torch=2 ")

            // The front lens has no flash, so the torch goes off with the switch.
            mark = pc.mark()
            // tapWhere climbs from the matched view to its clickable ancestor.
            h.tapWhere("front lens button") { it.contentDescription?.startsWith("Select Front") == true }
            h.await("front lens") { h.state.availableLenses[h.state.activeLensIndex].frontFacing }
            // Frames printed after the mark must come from lens 1.
            h.awaitLine(pc, mark, "Frame .*lens=1 ")
            assertFalse(h.state.torchEnabled)
            assertTrue(h.shown("Torch unavailable on this lens"))
        }
    }

    @Test fun screenControlsBlackoutLockAndStop() {
        // The curtain is found by this label; clicking it wakes the controls.
        val curtain = "Blackout screen. Double-tap anywhere to wake controls."
        AppHarness().use { h ->
            h.streamByLink()
            val pc = h.pc

            h.tap("Hide preview")
            assertTrue(h.shown("Show preview") && h.shown("Preview hidden"))

            h.tap("Blackout screen")
            assertTrue(h.shown(curtain) && !h.shown("Stop streaming"))
            // Blackout drops the window brightness to 0.025.
            assertEquals(0.025f, h.activity.window.attributes.screenBrightness, 0.001f)
            h.view(curtain)!!.performClick()
            h.system.run(60)
            assertTrue(!h.shown(curtain) && h.shown("Stop streaming"))

            pc.command("blackout on")
            // The state must record that the PC asked for the blackout.
            h.await("PC blackout") { h.shown(curtain) && h.state.remoteScreenSaverRequested }
            pc.command("blackout off")
            h.await("PC blackout ended") { !h.shown(curtain) && h.shown("Stop streaming") }

            // Phone control: the PC's lens command no longer moves the camera.
            var mark = pc.mark()
            h.tap("Change camera control")
            assertTrue(h.state.pcControlLocked && h.shown("Phone control"))
            // The lock reaches the PC as locked=true in telemetry.
            h.awaitLine(pc, mark, "Telemetry .*locked=true ")
            mark = pc.mark()
            pc.command("lens 1")
            // Telemetry after the PC's lens 1 command still shows lens 0.
            h.awaitLine(pc, mark, "Telemetry .*lens=0 ")
            // A further 300 ms gives a late switch time to show before the lens is checked.
            h.system.run(300)
            assertEquals(0, h.state.activeLensIndex)
            assertTrue(pc.lines().drop(mark).none { Regex("Frame .*lens=1 ").containsMatchIn(it) })

            h.tap("Stop streaming")
            h.await("back on Connect") {
                h.state.connectionState == ConnectionState.Disconnected && h.shown("Start USB Camera")
            }
            h.awaitPc("Disconnected conn=")
        }
    }
}
