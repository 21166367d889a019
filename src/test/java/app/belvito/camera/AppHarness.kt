package app.belvito.camera

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.belvito.camera.api.CamUiState
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.api.ConnectionActivity
import app.belvito.camera.stubs.AndroidSystem
import app.belvito.camera.stubs.PcStandIn
import app.belvito.camera.stubs.PhoneDevices
import java.io.Closeable
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app as Android would under Robolectric: the phone's devices, the real service bound to
 * ConnectionActivity, and a PC stand-in on this machine ([pcPort] 0 picks a free port).
 */
class AppHarness(pcPort: Int = 0, cameraGranted: Boolean = true) : Closeable {
    val app = RuntimeEnvironment.getApplication()!!
    val system: AndroidSystem
    val pc: PcStandIn
    lateinit var controller: ActivityController<ConnectionActivity>
    val activity: ConnectionActivity get() = controller.get()
    val state: CamUiState get() = system.service.state.value
    val port: Int get() = pc.port()

    init {
        PhoneDevices.install(app)
        system = AndroidSystem(app, cameraGranted)
        pc = PcStandIn.start(pcPort, 0, System.out)
    }

    /** Launches the activity from the launcher, or from [link] as a belvito://pair link would. */
    fun launch(link: String? = null): AppHarness {
        val intent = (if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setClass(app, ConnectionActivity::class.java)
        controller = Robolectric.buildActivity(ConnectionActivity::class.java, intent).setup()
        system.run(100)
        return this
    }

    /** Runs the looper until [condition] holds, failing with [what] after [ms]. */
    fun await(what: String, ms: Long = 10_000, condition: () -> Boolean) {
        assertTrue("Timed out waiting for $what; state=$state", system.run(ms, until = condition))
    }

    /** Waits for a line the PC stand-in printed, while the app keeps running. */
    fun awaitPc(regex: String, ms: Long = 10_000): String {
        val pattern = Regex(regex)
        await("PC line /$regex/", ms) { pc.lines().any { pattern.containsMatchIn(it) } }
        return pc.lines().first { pattern.containsMatchIn(it) }
    }

    /** Waits for a line the PC stand-in printed at index [mark] (PcStandIn.mark) or later. */
    fun awaitFrom(mark: Int, regex: String, ms: Long = 10_000) {
        val pattern = Regex(regex)
        await("PC line /$regex/ after $mark", ms) { pc.lines().drop(mark).any(pattern::containsMatchIn) }
    }

    /** Connects to the PC stand-in as a PC found on Wi-Fi would be, and waits for the first frames. */
    fun streamWifi(): AppHarness {
        launch()
        system.service.connectWifi("127.0.0.1", port)
        await("live") { state.connectionState == ConnectionState.Live }
        awaitPc("Frame ")
        return this
    }

    /** The first view on screen whose text or content description is [label]. */
    fun view(label: String): View? = find(activity.window.decorView, label)

    fun click(label: String) {
        await("view '$label'", 3_000) { view(label)?.isShown == true }
        view(label)!!.performClick()
        system.run(60)
    }

    fun texts(root: View = activity.window.decorView): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    val dialog: AlertDialog? get() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun find(root: View, label: String): View? {
        if (root.contentDescription == label || (root as? TextView)?.text?.toString() == label) return root
        if (root !is ViewGroup) return null
        return (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), label) }
    }

    override fun close() {
        pc.close()
        runCatching { system.service.stopStream() }
        system.run(40)
    }
}

/** The VideoFrame lines the PC stand-in printed from index [from] on. */
fun frames(h: AppHarness, from: Int = 0) = h.pc.lines().drop(from).filter { it.startsWith("Frame ") }

/** The flags of a printed VideoFrame line. */
fun flags(line: String) = Regex("flags=(\\d+)").find(line)!!.groupValues[1].toInt()
