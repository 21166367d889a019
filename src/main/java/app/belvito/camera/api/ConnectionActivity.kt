/*
 * Runs the phone-side connection flow as one activity. It binds to the camera foreground service,
 * takes a controller from its binder and feeds every emission of the controller's state into
 * render, which swaps between connect, pairing, settings and live-monitor screens. Connection
 * requests are kept as a pendingStart bundle, and start, permission results, service connection
 * and onResume all funnel into continueStart. That function only acts once the activity is
 * resumed, the controller is bound and the camera permission is granted. Pairing links from
 * intents or the scanner go through confirmPairing's dialog while the scanner is paused, and page,
 * drafts and flags survive recreation through the saved instance state.
 */
package app.belvito.camera.api

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.service.CamForegroundService
import app.belvito.camera.transport.DEFAULT_PORT
import app.belvito.camera.transport.UsbTether
import app.belvito.camera.transport.parseQr
import app.belvito.camera.ui.ConnectScreen
import app.belvito.camera.ui.LiveMonitor
import app.belvito.camera.ui.MobileUi
import app.belvito.camera.ui.PairScreen
import app.belvito.camera.ui.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ConnectionActivity : Activity() {
    /**
     * Pair and UsbPair share one PairScreen; UsbPair adds the adb callback and optional USB
     * discovery.
     */
    private enum class Page { Connect, Pair, UsbPair, Settings, Monitor }
    /**
     * Main.immediate keeps state collection and the USB search on the main thread so they can
     * touch views; SupervisorJob keeps one failed child from cancelling the others until onDestroy
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var observer: Job? = null
    private var controller: CamController? = null
    /**
     * Records whether bindService succeeded so onDestroy unbinds only then.
     */
    private var bound = false
    /**
     * Gates the scanner, the pairing dialog and continueStart, which all wait for the activity to
     * be in front.
     */
    private var resumed = false
    private lateinit var root: FrameLayout
    private var connect: ConnectScreen? = null
    private var pair: PairScreen? = null
    private var settings: SettingsScreen? = null
    private var monitor: LiveMonitor? = null
    private var page = Page.Connect
    private var manual = false
    /**
     * Drafts restored from saved state are applied once when their screen is built, then dropped.
     */
    private var pairDraft: Bundle? = null
    private var monitorDraft: Bundle? = null
    /**
     * Keys are kind, address, port, token and automatic; it is cleared when consumed, when camera
     * access is denied, or when the user backs out or stops.
     */
    private var pendingStart: Bundle? = null
    /**
     * A pairing link awaiting confirmation; while non-null the scanner stays off.
     */
    private var pairingLink: String? = null
    private var confirmation: AlertDialog? = null
    /**
     * One-shot request to run USB discovery the next time the UsbPair scanner would start.
     */
    private var searchUsb = false
    /**
     * Set for automatic starts so a later Error state redirects to the USB pairing scanner.
     */
    private var retryUsbWithQr = false
    /**
     * True while a permission dialog is outstanding; persisted so a recreated activity neither
     * asks twice nor starts early.
     */
    private var askingPermission = false
    private var usbSearch: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PCamLog.attach()
        val events = PCamLog.events
        if (events.enabled(Tag.App, Level.INFO)) events.write(Tag.App, Level.INFO, "Connection activity created")
        root = FrameLayout(this).apply { setBackgroundColor(MobileUi.Canvas) }
        setContentView(root); configureWindow()
        page = Page.valueOf(savedInstanceState?.getString("page") ?: Page.Connect.name)
        manual = savedInstanceState?.getBoolean("manual") == true
        pairDraft = savedInstanceState?.getBundle("pairDraft")
        monitorDraft = savedInstanceState?.getBundle("monitorDraft")
        pendingStart = savedInstanceState?.getBundle("pendingStart")
        searchUsb = savedInstanceState?.getBoolean("searchUsb") == true
        retryUsbWithQr = savedInstanceState?.getBoolean("retryUsbWithQr") == true
        askingPermission = savedInstanceState?.getBoolean("askingPermission") == true
        // Only a fresh launch reads the intent's link; after recreation the saved value is used,
        // so a link already handled or dismissed is not offered again.
        pairingLink = if (savedInstanceState == null) intent.dataString
            else savedInstanceState.getString("pairingLink")
        // Monitor needs a live controller, so it reopens as Connect and render moves to Monitor
        // once the state is Live again.
        if (page == Page.Monitor) page = Page.Connect
        // Renders with a default state before binding; Settings and Monitor draw nothing until the
        // controller arrives.
        render(CamUiState())
        // BIND_AUTO_CREATE creates the service if needed; the controller arrives later in
        // onServiceConnected.
        bound = bindService(Intent(this, CamForegroundService::class.java), connection, BIND_AUTO_CREATE)
        // On API 33 and later back goes through the dispatcher; older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back
            )
    }

    /**
     * Hides the system bars in immersive mode and pads the root only for the display cutout and
     * keyboard, so content avoids both but draws under the hidden bars.
     */
    private fun configureWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            root.setOnApplyWindowInsetsListener { v, insets ->
                val safe = insets.getInsets(WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
                // Insets are returned unconsumed so child views still receive them.
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom); insets
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        // Intents without data are ignored; setIntent keeps getIntent current either way.
        val link = intent.dataString ?: return
        cancelUsbSearch()
        confirmation?.dismiss()
        pairingLink = link; confirmPairing()
    }

    /**
     * Tears down the current screen completely, stopping its camera and USB search and closing
     * settings or monitor, so render builds a fresh screen for the next page.
     */
    private fun show(next: Page) {
        usbSearch?.cancel(); usbSearch = null
        pair?.setCameraActive(false)
        settings?.close(); monitor?.close(); root.removeAllViews()
        connect = null; pair = null; settings = null; monitor = null; page = next
        render(controller?.state?.value ?: CamUiState())
    }

    /**
     * Runs on every controller emission and after each page change. Redirects come first: an
     * active USB transport clears the retry flag, a failed automatic USB attempt on Connect opens
     * USB pairing, Live on Connect or pairing goes to Monitor, and a non-Live Monitor returns to
     * Connect. Each redirect returns because show renders again; otherwise the current page's
     * screen is created lazily and updated. Example: an automatic tether start sets
     * retryUsbWithQr, the state turns Error on Connect, and the user gets a toast and the USB
     * scanner.
     */
    fun render(state: CamUiState) {
        if (state.activeTransport == TransportKind.UsbTether ||
            state.activeTransport == TransportKind.UsbAdb
        ) retryUsbWithQr = false
        // An automatic USB attempt that failed falls back to scanning the USB pairing code.
        if (retryUsbWithQr && state.connectionState == ConnectionState.Error && page == Page.Connect) {
            retryUsbWithQr = false
            toast(state.error ?: "Scan the USB pairing code in Good Old Cam.")
            openPair(usb = true); return
        }
        if (state.connectionState == ConnectionState.Live &&
            (page == Page.Connect || page == Page.Pair || page == Page.UsbPair)) { show(Page.Monitor); return }
        if (page == Page.Monitor && state.connectionState != ConnectionState.Live) { show(Page.Connect); return }
        when (page) {
            // The callbacks open USB pairing with discovery, start Wi-Fi to a listed ip and port,
            // open manual or scanned pairing and open settings; the trailing lambda stops
            // streaming and drops any pending or retry start.
            Page.Connect -> (connect ?: ConnectScreen(this, { openPair(usb = true, discover = true) },
                { start("wifi", it.ip, it.port) }, ::openPair, { show(Page.Settings) }) {
                pendingStart = null; retryUsbWithQr = false; controller?.stopStream()
            }.also { connect = it; root.addView(it) }).render(state)
            // PairScreen is built once per visit and is not fed state; entered addresses start
            // tether on UsbPair and Wi-Fi otherwise, and the adb callback is passed only on
            // UsbPair because takeIf yields null elsewhere.
            Page.Pair, Page.UsbPair -> if (pair == null) {
                val usb = page == Page.UsbPair
                PairScreen(this, manual, { host, port ->
                    start(if (usb) "tether" else "wifi", host, port)
                }, {
                    pairingLink = it; confirmPairing()
                }, { show(Page.Connect) }, ::requestCamera, { start("adb") }.takeIf { usb })
                    .also { p ->
                        pair = p
                        pairDraft?.let { p.restoreDraft(it) }; pairDraft = null
                        // After the view is attached, updateScanner decides between camera
                        // scanning and USB discovery.
                        root.addView(p); updateScanner()
                    }
            }
            // Without a controller the page stays empty until onServiceConnected triggers another
            // render.
            Page.Settings -> controller?.let { c ->
                (settings ?: SettingsScreen(this, c, ::requestCamera, {
                    show(Page.Connect)
                }).also { settings = it; root.addView(it.view) }).render(state)
            }
            Page.Monitor -> controller?.let { c ->
                (monitor ?: LiveMonitor(this, c).also { m ->
                    monitor = m; root.addView(m)
                    monitorDraft?.let { m.restoreState(it) }; monitorDraft = null
                    // A monitor built while paused starts in the background state.
                    m.setForeground(resumed)
                }).update(state)
            }
        }
    }

    /**
     * searchUsb and manual are set before show because building the PairScreen reads them through
     * its constructor and updateScanner; manual entry needs no camera, so permission is requested
     * only for scanning.
     */
    private fun openPair(manualEntry: Boolean = false, usb: Boolean = false, discover: Boolean = false) {
        retryUsbWithQr = false
        searchUsb = discover; manual = manualEntry; show(if (usb) Page.UsbPair else Page.Pair)
        if (!manualEntry && !hasCamera()) requestCamera()
    }

    /**
     * Handles pairingLink, but keeps it waiting until the activity is resumed, no dialog is open
     * and the controller is bound; continueStart retries it from onResume and service connection.
     * Unparseable links, or any link while Live, are dropped with a toast and the scanner resumes.
     * Otherwise the camera pauses and a dialog asks; Connect starts tether with host, port and
     * token for UsbTether links, and passes the whole link as a qr start otherwise. Either button
     * dismisses, which clears the dialog and link and re-evaluates the scanner.
     */
    private fun confirmPairing() {
        val link = pairingLink ?: return
        if (!resumed || confirmation != null || controller == null) return
        // Parse exceptions become null; the second argument is true only on the USB pairing page.
        val info = runCatching { parseQr(link, page == Page.UsbPair) }.getOrNull()
        if (info == null || controller?.state?.value?.connectionState == ConnectionState.Live) {
            pairingLink = null
            toast(when {
                info == null && page == Page.UsbPair -> "Scan the code from Pair over USB in Good Old Cam."
                info == null -> "Invalid Good Old Cam pairing code"
                else -> "Stop streaming before pairing with another PC"
            })
            updateScanner(); return
        }
        pair?.setCameraActive(false)
        confirmation = AlertDialog.Builder(this)
            .setTitle(if (info.kind == TransportKind.UsbTether)
                "Connect to this PC over USB?" else "Connect to this PC?")
            .setMessage("${info.host}:${info.port} will receive your camera stream.")
            .setPositiveButton("Connect") { _, _ ->
                if (info.kind == TransportKind.UsbTether)
                    start("tether", info.host, info.port, token = info.token)
                else start("qr", link)
            }.setNegativeButton("Cancel", null)
            .setOnDismissListener { confirmation = null; pairingLink = null; updateScanner() }.show()
    }

    /**
     * Below API 23 the camera permission is granted at install.
     */
    private fun hasCamera() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(
        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Allows only one outstanding request, using code 1. Notification permission joins it only
     * when a start is pending and it was never asked before; the flag is written first so that
     * prompt appears at most once.
     */
    fun requestCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasCamera() && !askingPermission) {
            askingPermission = true
            val permissions = mutableListOf(Manifest.permission.CAMERA)
            if (pendingStart != null && shouldRequestNotifications()) {
                markNotificationPromptShown()
                permissions += Manifest.permission.POST_NOTIFICATIONS
            }
            requestPermissions(permissions.toTypedArray(), 1)
        }
    }

    /**
     * Needs API 33, notification permission not yet granted, and no earlier prompt recorded in the
     * activity's preferences.
     */
    private fun shouldRequestNotifications() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
        !getPreferences(MODE_PRIVATE).getBoolean("askedForStreamNotification", false)

    private fun markNotificationPromptShown() {
        getPreferences(MODE_PRIVATE).edit()
            .putBoolean("askedForStreamNotification", true).apply()
    }
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        val events = PCamLog.events
        if (events.enabled(Tag.App, Level.INFO)) {
            events.write(
                Tag.App,
                Level.INFO,
                "Permission result code=$code cameraGranted=${hasCamera()}",
            )
        }
        // Code 2 is continueStart's notification-only request; streaming proceeds whatever the
        // answer.
        if (code == 2) {
            askingPermission = false
            continueStart()
            return
        }
        if (code != 1) return
        askingPermission = false

        // With the camera granted, the controller refreshes its access, scanning resumes and a
        // pending start continues.
        if (hasCamera()) {
            controller?.refreshCameraAccess()
            updateScanner()
            continueStart()
        } else {
            pendingStart = null
            // When no rationale should be shown, usually after a permanent denial, only app
            // settings can grant access, so the dialog links there.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AlertDialog.Builder(this).setTitle("Camera access")
                    .setMessage("Allow camera access in Android settings to scan a code or stream video.")
                    .setPositiveButton("App settings") { _, _ ->
                        startActivity(Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName"),
                        ))
                    }.setNegativeButton("Cancel", null).show()
            } else {
                toast("Camera access is required to scan or stream")
            }
            updateScanner()
        }
    }

    /**
     * The camera runs only when resumed, permitted and not blocked by a dialog, pending link or
     * pending start. On UsbPair with a discovery request it launches a single search instead: a
     * found endpoint starts tether automatically, a controller with debugUsbOnly starts adb, and
     * otherwise it logs and calls itself again to open the camera scanner.
     */
    private fun updateScanner() {
        val pairView = pair ?: return
        val shouldScan = resumed && hasCamera() && confirmation == null
            && pairingLink == null && pendingStart == null
        if (shouldScan && page == Page.UsbPair && searchUsb) {
            pairView.setCameraActive(false, true)
            if (usbSearch == null) usbSearch = scope.launch {
                val studio = UsbTether.findStudio()
                // Clearing both first makes the recursive call take the plain branch instead of
                // launching another search.
                usbSearch = null; searchUsb = false
                if (studio != null) start("tether", studio.host, studio.port, automatic = true)
                else {
                    if (controller?.state?.value?.debugUsbOnly == true) {
                        start("adb", automatic = true)
                    } else {
                        val events = PCamLog.events
                        if (events.enabled(Tag.Usb, Level.INFO)) {
                            events.write(
                                Tag.Usb,
                                Level.INFO,
                                "USB discovery ended without an automatic endpoint, opening scanner",
                            )
                        }
                        updateScanner()
                    }
                }
            }
        } else pairView.setCameraActive(shouldScan)
    }

    /**
     * Stores the request as a Bundle so it survives permission prompts and recreation, then runs
     * it now or after the camera permission result.
     */
    private fun start(kind: String, address: String = "", port: Int = DEFAULT_PORT, token: String = "", automatic: Boolean = false) {
        cancelUsbSearch()
        pendingStart = Bundle().apply {
            putString("kind", kind); putString("address", address); putInt("port", port)
            putString("token", token); putBoolean("automatic", automatic)
        }
        pair?.setCameraActive(false)
        if (hasCamera()) continueStart() else requestCamera()
    }

    /**
     * Single entry point for queued work: it first retries a waiting pairing confirmation, then
     * returns with pendingStart kept until the controller is bound, the activity is resumed, the
     * camera is granted and no prompt is open. On API 33 and later the first start asks once for
     * notifications, and result code 2 re-enters here.
     */
    private fun continueStart() {
        confirmPairing()
        val start = pendingStart ?: return
        val controller = controller ?: return
        if (!resumed || !hasCamera() || askingPermission) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shouldRequestNotifications()) {
            markNotificationPromptShown()
            askingPermission = true
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
            return
        }
        // Cleared before connecting so a re-entry cannot start the same request twice.
        pendingStart = null
        val address = start.getString("address") ?: ""
        // Connecting from Connect lets render move to Monitor on Live and show errors on the
        // connect screen.
        show(Page.Connect)
        retryUsbWithQr = start.getBoolean("automatic")
        // Exceptions thrown by the controller calls become a toast; automatic attempts reopen USB
        // pairing at once.
        runCatching {
            when (start.getString("kind")) {
                "tether" -> controller.connectUsbTether(
                    address, start.getInt("port", DEFAULT_PORT), start.getString("token").orEmpty()
                )
                "qr" -> controller.connectFromQr(address)
                "adb" -> controller.startUsbStream()
                "usb" -> controller.startUsbStream()
                else -> controller.connectWifi(address, start.getInt("port", DEFAULT_PORT))
            }
        }.onFailure {
            toast(it.message ?: "Unable to connect to PC")
            if (retryUsbWithQr) openPair(usb = true)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast assumes the service returns its LocalBinder.
            val api = (binder as CamForegroundService.LocalBinder).controller
            controller = api
            observer?.cancel()
            // A previous collector is cancelled first so only one feeds render.
            observer = scope.launch { api.state.collect(this@ConnectionActivity::render) }
            // Runs starts and confirmations queued before binding.
            continueStart()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            // show renders with a default state because controller is null, then the fresh connect
            // screen receives the disconnection error.
            observer?.cancel(); controller = null; show(Page.Connect)
            connect?.render(CamUiState(connectionState = ConnectionState.Error, error = "Camera service disconnected"))
        }
    }

    /**
     * Unlike onPause, this also clears searchUsb, so onResume does not restart discovery.
     */
    private fun cancelUsbSearch() { searchUsb = false; usbSearch?.cancel(); usbSearch = null }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("page", page.name); out.putBoolean("manual", manual)
        // Falls back to drafts not yet consumed when their screen was never built.
        out.putBundle("pairDraft", pair?.saveDraft() ?: pairDraft)
        out.putBundle("monitorDraft", monitor?.saveState() ?: monitorDraft)
        out.putBundle("pendingStart", pendingStart)
        out.putBoolean("searchUsb", searchUsb); out.putBoolean("retryUsbWithQr", retryUsbWithQr)
        out.putString("pairingLink", pairingLink)
        out.putBoolean("askingPermission", askingPermission)
    }

    override fun onResume() {
        super.onResume(); resumed = true
        // Permission may have changed in system settings while paused.
        if (hasCamera()) controller?.refreshCameraAccess()
        controller?.state?.value?.let(::render)
        // Resuming re-renders the latest state, restarts scanning or discovery and runs any
        // pending start or confirmation.
        monitor?.setForeground(true); updateScanner(); continueStart()
    }
    override fun onPause() {
        // Stops the discovery job but keeps searchUsb, so updateScanner restarts discovery on
        // resume.
        resumed = false; usbSearch?.cancel(); usbSearch = null; pair?.setCameraActive(false); monitor?.setForeground(false)
        super.onPause()
    }
    override fun onUserInteraction() { super.onUserInteraction(); monitor?.onInteraction() }

    private fun back() {
        when (page) {
            Page.Connect -> finish()
            Page.Pair, Page.UsbPair, Page.Settings -> { pendingStart = null; show(Page.Connect) }
            // If the monitor does not wake from a blackout, the task moves back instead of
            // finishing.
            Page.Monitor -> if (monitor?.wakeIfBlackout() != true) moveTaskToBack(true)
        }
    }
    @Suppress("DEPRECATION")
    override fun onBackPressed() = back()
    override fun onDestroy() {
        // The scope is cancelled and the service unbound only if binding succeeded.
        resumed = false; observer?.cancel(); scope.cancel(); pair?.setCameraActive(false)
        monitor?.close(); settings?.close(); confirmation?.dismiss()
        if (bound) unbindService(connection); super.onDestroy()
    }
}
