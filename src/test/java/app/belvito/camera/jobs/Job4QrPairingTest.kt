package app.belvito.camera.jobs

import android.app.AlertDialog
import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.stubs.PhoneDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: the PC's pairing QR code seen by the scanner's camera, confirmed, then streamed. */
@RunWith(RobolectricTestRunner::class)
class Job4QrPairingTest : JobUi() {
    @Test fun scannedCodeIsConfirmedAndStreams() {
        AppHarness().use { h ->
            h.launch()
            h.tap("Scan PC QR Code")
            h.awaitScanner()
            assertTrue(h.shown("Open Add Phone in Good Old Cam on your PC and point the camera at its code."))

            val code = "belvito://pair?host=127.0.0.1&port=${h.port}&token=qr7"
            // One camera frame holding the code per looper step, until the confirmation shows.
            h.await("confirmation") { h.dialog != null || run { PhoneDevices.feedQrText(code); false } }
            val dialog = h.dialog!!
            // The message names the host and port from the code, not the token.
            assertEquals("127.0.0.1:${h.port} will receive your camera stream.", shadowOf(dialog).message.toString())
            assertEquals(ConnectionState.Disconnected, h.state.connectionState)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            h.await("live") { h.state.connectionState == ConnectionState.Live }
            h.awaitPc("Hello .*transport=1 .*token=qr7 ")
            h.awaitPc("Frame ")
        }
    }
}
