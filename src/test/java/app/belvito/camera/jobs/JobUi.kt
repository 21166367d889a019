// The base of the job tests: helpers for taps as a user makes them, USB plug events, dialogs, PC lines
// printed after a mark, the TextureView frame Robolectric never draws, and the fixed adb port 27480
// (which other test runs on this machine may hold).
package app.belvito.camera.jobs

import android.app.AlertDialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.belvito.camera.AppHarness
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.stubs.PcStandIn
import app.belvito.camera.stubs.PhoneDevices
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

abstract class JobUi {
    protected companion object { const val ADB_PORT = 27480 }

    /** A tap on the view labelled [label]; Android reports the touch to the activity before the click. */
    protected fun AppHarness.tap(label: String) {
        activity.onUserInteraction()
        click(label)
    }

    /** Taps the first clickable view (or its clickable ancestor) that [match] picks. */
    protected fun AppHarness.tapWhere(what: String, match: (View) -> Boolean) {
        await(what, 3_000) { all().any { match(it) && it.isShown } }
        var target: View? = all().first { match(it) && it.isShown }
        while (target != null && !target.isClickable) target = target.parent as? View
        activity.onUserInteraction()
        assertTrue("$what is not clickable", target!!.isEnabled)
        target.performClick()
        system.run(60)
    }

    /**
     * What Android's hardware renderer does on a TextureView's first frame, which Robolectric never
     * draws: gives each shown TextureView its SurfaceTexture and tells its listener.
     */
    protected fun AppHarness.drawTextureViews() {
        all().filterIsInstance<TextureView>().filter { it.isShown && !it.isAvailable }.toList().forEach { view ->
            view.setSurfaceTexture(SurfaceTexture(false))
            view.surfaceTextureListener?.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
        }
    }

    /** Waits until the QR scanner's camera preview runs (its TextureView drawn once). */
    protected fun AppHarness.awaitScanner(ms: Long = 3_000) =
        await("scanner camera", ms) { drawTextureViews(); PhoneDevices.qrPreviewSize() != null }

    protected fun AppHarness.shown(label: String) = view(label)?.isShown == true

    protected fun AppHarness.all(root: View = activity.window.decorView): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(all(root.getChildAt(i)))
    }

    /** The USB_STATE broadcast Android sends when the cable or its functions change. */
    protected fun AppHarness.usb(connected: Boolean, adb: Boolean = false, rndis: Boolean = false) {
        app.sendBroadcast(Intent("android.hardware.usb.action.USB_STATE")
            .putExtra("connected", connected).putExtra("adb", adb).putExtra("rndis", rndis))
        system.run(60)
    }

    protected fun AppHarness.awaitDialog(): AlertDialog {
        await("dialog", 8_000) { dialog != null }
        return dialog!!
    }

    /** Picks the single-choice item of [dialog] that contains [text]. */
    protected fun AppHarness.pick(dialog: AlertDialog, text: String) {
        val items = shadowOf(dialog).items.map(CharSequence::toString)
        val index = items.indexOfFirst { text in it }
        assertTrue("No item with '$text' in $items", index >= 0)
        shadowOf(dialog).clickOnItem(index)
        system.run(60)
    }

    /** Waits for a line of [pc] matching [regex] printed at index [from] (a mark) or later. */
    protected fun AppHarness.awaitLine(pc: PcStandIn, from: Int, regex: String, ms: Long = 10_000): String {
        val pattern = Regex(regex)
        await("line /$regex/ from PC on ${pc.port()}", ms) { pc.lines().drop(from).any(pattern::containsMatchIn) }
        return pc.lines().drop(from).first(pattern::containsMatchIn)
    }

    /** Opens a pairing link to this harness's PC, confirms it and waits for the stream. */
    protected fun AppHarness.streamByLink(token: String = "t1"): AppHarness {
        launch("belvito://pair?host=127.0.0.1&port=$port&token=$token")
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("live") { state.connectionState == ConnectionState.Live }
        awaitPc("Frame ")
        return this
    }

    protected fun link(text: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(text))

    /** Waits (at most a minute) until no other process holds the adb port, then runs [open] on it. */
    protected fun <T> onAdbPort(open: () -> T): T {
        val end = System.nanoTime() + 60_000_000_000L
        while (true) {
            try {
                ServerSocket(ADB_PORT, 1, InetAddress.getByName("127.0.0.1")).close()
                return open()
            } catch (e: BindException) {
                if (System.nanoTime() > end) throw e
                Thread.sleep(250)
            }
        }
    }
}
