// The start: runs the app the way Android starts it, under Robolectric, the host here. It builds
// ConnectionActivity from the launcher intent or a belvito://pair link, with the real
// CamForegroundService bound and started through AndroidSystem and the phone's devices of
// PhoneDevices, keeps the main looper running, prints each change of the connection state and
// writes a screenshot to target/start-screen.png. Run it as the README says (mvn test -Dtest=Start).
package app.belvito.camera.stubs

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import app.belvito.camera.api.ConnectionActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("start.link")?.takeIf(String::isNotBlank)
        val seconds = System.getProperty("start.seconds", "20").toLong()
        PhoneDevices.install(app)
        val system = AndroidSystem(app)
        val intent = (if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setClass(app, ConnectionActivity::class.java)
        val activity = Robolectric.buildActivity(ConnectionActivity::class.java, intent).setup().get()
        System.getProperty("start.pc")?.takeIf(String::isNotBlank)?.let { pc ->
            val name = pc.substringBefore('@'); val address = pc.substringAfter('@')
            system.announcePc(name, address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
            println("Announced PC $name at $address")
            if (System.getProperty("start.connect") == "true") {
                system.run(500) { activity.window.decorView.findByDescription("Connect to $name") != null }
                activity.window.decorView.findByDescription("Connect to $name")?.performClick()
            }
        }
        if (link != null) {
            // The link asks the user to confirm; the user's one tap is Connect.
            system.run(5_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
                println("Dialog: ${it.findViewById<android.widget.TextView>(android.R.id.message)?.text}")
                it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
        }
        var shown = ""
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (System.nanoTime() < end) {
            system.run(100)
            val s = system.service.state.value
            val line = "State ${s.connectionState} transport=${s.activeTransport ?: "none"} host=${s.connectedHostName.ifEmpty { "-" }} " +
                "live=${s.currentWidth}x${s.currentHeight}@${s.currentFps} kbps=${s.currentBitrateKbps}" +
                (s.error?.let { " error=$it" } ?: "")
            if (line != shown) { shown = line; println(line) }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${file.absolutePath}")
    }

    private fun View.findByDescription(text: String): View? {
        if (contentDescription == text) return this
        if (this !is android.view.ViewGroup) return null
        return (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findByDescription(text) }
    }
}
