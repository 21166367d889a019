/*
 * Runs a bound and started Android service that owns the camera capture engine and a set of peers,
 * one per transport kind, and streams encoded frames to whichever peer is active. Start intents,
 * or the controller methods that send them, become Endpoints; connect builds a hello and starts a
 * Peer whose callbacks are re-posted onto the main-thread scope. select then picks the first
 * transport, in a fixed order, that has a received Control, and applyControl turns that control,
 * the settings, the thermal guard and any exact capture size into a camera configuration.
 * Phone-side zoom, lens, torch and rotation edits update the UI state and push telemetry to every
 * peer through report. A one-second loop, a broadcast receiver and a thermal listener feed in
 * battery, screen, USB and thermal changes, and finishStream tears down all per-stream state and
 * stops the service.
 */
package app.belvito.camera.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Surface
import app.belvito.camera.BuildConfig
import app.belvito.camera.R
import app.belvito.camera.api.CamController
import app.belvito.camera.api.CamUiState
import app.belvito.camera.api.ConnectionActivity
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.api.connected
import app.belvito.camera.api.ended
import app.belvito.camera.api.preview
import app.belvito.camera.api.requested
import app.belvito.camera.camera.CaptureEngine
import app.belvito.camera.camera.CaptureOutput
import app.belvito.camera.camera.CaptureSize
import app.belvito.camera.camera.LensInfo
import app.belvito.camera.camera.LensZoomRequest
import app.belvito.camera.camera.Mode
import app.belvito.camera.camera.PhoneZoomGesture
import app.belvito.camera.camera.ScreenPolicy
import app.belvito.camera.camera.ThermalGuard
import app.belvito.camera.camera.ZoomRange
import app.belvito.camera.diagnostics.DebugCommands
import app.belvito.camera.diagnostics.DiagnosticState
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.PerfMeter
import app.belvito.camera.diagnostics.Redact
import app.belvito.camera.diagnostics.Tag
import app.belvito.camera.diagnostics.hardwareLevel
import app.belvito.camera.protocol.Control
import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.TransportKind
import app.belvito.camera.protocol.Wire
import app.belvito.camera.protocol.ZoomReport
import app.belvito.camera.settings.CamSettings
import app.belvito.camera.settings.SettingsStore
import app.belvito.camera.settings.exempt
import app.belvito.camera.settings.exemptionIntent
import app.belvito.camera.settings.oemIntent
import app.belvito.camera.transport.DEFAULT_PORT
import app.belvito.camera.transport.Discovery
import app.belvito.camera.transport.Endpoint
import app.belvito.camera.transport.Peer
import app.belvito.camera.transport.parseQr
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CamForegroundService : Service(), CamController {
    /**
     * Bound clients get the service itself through the CamController interface, so binder calls
     * and start intents act on the same state.
     */
    inner class LocalBinder : Binder() { val controller: CamController get() = this@CamForegroundService }

    /**
     * Snapshot of the phone's lens index, exact capture size and zoom, taken by
     * rememberWorkingSelection before a phone-side change and cleared by finishStream.
     */
    internal data class PhoneSelection(val lens: Int, val size: CaptureSize?, val zoom: Float)

    /**
     * All state changes go through ui.update; clients only see the read-only state flow.
     */
    internal val ui = MutableStateFlow(CamUiState()); override val state = ui.asStateFlow()
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Capture and peer callbacks
     * are relaunched here, so the fields below are changed on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val thermal = ThermalGuard()
    internal val screen = ScreenPolicy()
    /**
     * Transport kinds connected at least once in this service's life; a repeated kind counts as a
     * reconnect. finishStream does not clear it.
     */
    private val attempted = mutableSetOf<TransportKind>()
    /**
     * At most one peer per transport kind; connect closes and replaces an existing peer of the
     * same kind.
     */
    internal val peers = mutableMapOf<TransportKind, Peer>()
    /**
     * Latest control received per peer. select only considers peers that have an entry here, and
     * report only sends telemetry to them.
     */
    internal val controls = mutableMapOf<Peer, Control>()
    /**
     * Per-peer sequence echoed back in each telemetry ZoomReport; select copies the new peer's
     * value into appliedSeq.
     */
    internal val acknowledgements = mutableMapOf<Peer, Int>()
    /**
     * Volatile because the frame callback reads it directly on the capture side, without posting
     * to the main scope.
     */
    @Volatile
    internal var active: Peer? = null
    private lateinit var store: SettingsStore
    private lateinit var locks: StreamingLocks
    private lateinit var power: PowerManager
    private lateinit var capture: CaptureEngine
    private lateinit var perf: PerfMeter
    private lateinit var discovery: Discovery
    /**
     * True from startForeground until finishStream. Screen-off pausing and USB probing only act
     * while it is set.
     */
    private var foreground = false
    private var overlay = false
    internal var preview: Surface? = null
    /**
     * Last camera target computed by applyControl; it is only read for diagnostics.
     */
    private var captureTarget: Profile? = null
    /**
     * Battery temperature in tenths of a degree Celsius, as BatteryManager reports it.
     */
    private var temp = 0
    private var systemThermal = 0
    /**
     * When non-null, replaces systemThermal in thermalStatus.
     */
    private var simulatedThermal: Int? = null
    private var remoteGuardReport: Job? = null
    /**
     * Together these make the lens probe run at most once per service instance, and never twice at
     * the same time.
     */
    private var probing = false
    private var probeComplete = false
    /**
     * Endpoint held back until the probe has published the lens list; a newer start intent
     * replaces it.
     */
    private var pending: Endpoint? = null
    /**
     * Frame sequence number, incremented for each frame handed to the active peer and not reset
     * between streams.
     */
    private var seq = 0
    /**
     * Lens indices in wire order; a wire lens number is a position in this list. Volatile because
     * the frame callback reads it.
     */
    @Volatile
    internal var wireLenses = emptyList<Int>()
    internal var zoomLens: Int? = null
    /**
     * Set to 500 ms past the current time by applyPhoneLens and cleared to 0 by finishStream.
     */
    internal var localLensUntil = 0L
    internal var actual: Profile? = null
    internal var restoreOnFailure: PhoneSelection? = null
    internal var appliedSeq = 0
    internal var seenSeq = 0
    internal var gesture = PhoneZoomGesture()
    internal val zoomRequest = LensZoomRequest()
    /**
     * Starting at -1000 lets the first clamp log through: with now at 0 or later, now minus -1000
     * is at least 1000.
     */
    private var lastZoomClampLog = -1_000L
    internal var lastZoomLog = -1_000L
    /**
     * Starting at -10000 keeps the 4-second USB throttle from blocking the first probe.
     */
    private var lastUsbAttempt = -10_000L
    private var debugCommands: AutoCloseable? = null
    private var thermalRegistration: AutoCloseable? = null

    /**
     * Registered in onCreate after the capture engine exists, because several branches reach
     * capture through checkThermal, applyControl or finishStream.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                    ui.update {
                        // Level is scaled to a percentage, with the scale floored at 1 to avoid
                        // division by zero: level 37 of scale 50 gives 74; the result is kept in
                        // 0..100.
                        it.copy(
                            batteryPercent = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                                max(1, intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100))).coerceIn(0, 100),
                            isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
                            batteryTempC = temp / 10f
                        )
                    }
                    // The new temperature can flip the thermal guard, which reconfigures capture.
                    checkThermal()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    if (PCamLog.events.enabled(Tag.Svc, Level.INFO)) {
                        PCamLog.events.write(Tag.Svc, Level.INFO, "Screen off allowStreamingWhenLocked=${state.value.settings.allowStreamingWhenLocked} overlay=$overlay")
                    }
                    // screen.screenOff decides whether locking must pause the stream, given the
                    // lock setting and the keep-screen-on overlay; it only matters while
                    // foreground.
                    if (screen.screenOff(SystemClock.elapsedRealtime(), state.value.settings.allowStreamingWhenLocked, overlay) &&
                        foreground) {
                        // preserveFailure is passed to ui.ended inside finishStream. PausedByLock
                        // is written afterwards, so it is not replaced by the state that
                        // finishStream leaves.
                        preserveFailure = true
                        finishStream()
                        ui.update { it.copy(connectionState = ConnectionState.PausedByLock) }
                    }
                }
                Intent.ACTION_SCREEN_ON -> {
                    screen.screenOn()
                    if (PCamLog.events.enabled(Tag.Svc, Level.INFO)) PCamLog.events.write(Tag.Svc, Level.INFO, "Screen on")
                }
                // Reads the connected, adb, rndis and ncm extras. debugUsbOnly is true when the
                // cable is attached with adb and with neither tether function.
                USB_STATE -> {
                    val usbConnected = intent.getBooleanExtra("connected", false)
                    val adb = intent.getBooleanExtra("adb", false)
                    val tether = intent.getBooleanExtra("rndis", false) ||
                        intent.getBooleanExtra("ncm", false)
                    if (PCamLog.events.enabled(Tag.Usb, Level.INFO)) {
                        PCamLog.events.write(Tag.Usb, Level.INFO, "USB attached=$usbConnected adb=$adb tetherFunction=$tether")
                    }
                    ui.update { it.copy(usbAvailable = usbConnected, debugUsbOnly = usbConnected && adb && !tether) }
                    // A new USB state can allow an automatic switch from Wi-Fi to USB.
                    probeUsb()
                }
            }
        }
    }

    override fun onBind(intent: Intent) = LocalBinder()
    /**
     * Setup order matters: perf needs capture.counters, the receiver and thermal listener can
     * reach capture, and the probe and one-second loop come last. Battery changes are a sticky
     * broadcast, so registering the receiver also delivers the current battery state.
     */
    override fun onCreate() {
        super.onCreate()
        PCamLog.attach()
        if (PCamLog.events.enabled(Tag.Svc, Level.INFO)) {
            PCamLog.events.write(Tag.Svc, Level.INFO, "Service started build=${BuildConfig.VERSION_CODE} model=${Build.MODEL} api=${Build.VERSION.SDK_INT}")
        }
        store = SettingsStore(this)
        power = getSystemService(Context.POWER_SERVICE) as PowerManager
        locks = StreamingLocks(this)
        ui.update { it.copy(settings = store.read(), batteryExemptionGranted = exempt(this)) }
        capture = CaptureEngine(getSystemService(Context.CAMERA_SERVICE) as CameraManager, object : CaptureOutput {
            override fun frame(data: ByteBuffer, pts: Long, flags: Int, profile: Profile, lens: LensInfo) {
                // Settings combine their rotation offset with the sensor rotation on every frame,
                // so a rotation change needs no reconfiguration. Rotations of 90 or 270 get the
                // portrait flag. A lens missing from wireLenses is sent as wire lens 0.
                val rotation = state.value.settings.frameRotation(lens.rotation)
                // The portrait flag marks frames turned by a quarter turn
                active?.frame(data, pts, seq++, flags or if (rotation % 180 == 90) Wire.PORTRAIT else 0,
                    profile, rotation, wireLenses.indexOf(lens.index).coerceAtLeast(0))
            }
            // Each callback below is relaunched on the main scope, so they do not race the
            // service's fields.
            override fun starting(lens: LensInfo) { scope.launch { clearStartingLens(lens) } }
            override fun live(profile: Profile, lens: LensInfo, requestedSize: CaptureSize?) {
                scope.launch { applyLiveLens(lens, requestedSize, profile) }
            }
            override fun zoomApplied(lens: Int, ratio: Float, control: Control) {
                scope.launch { applyZoomAck(lens, control, ratio) }
            }
            override fun previewRejected(surface: Surface) { scope.launch { clearRejectedPreview(surface) } }
            override fun error(message: String, disconnected: Boolean) {
                scope.launch { reportFailure(disconnected, message) }
            }
        })
        // Perf sampling reads the same counters the capture engine updates.
        perf = PerfMeter(capture.counters)
        if (PCamLog.events.enabled(Tag.Svc, Level.INFO)) PCamLog.events.write(Tag.Svc, Level.INFO, "Battery exemption granted=${state.value.batteryExemptionGranted}")
        // Gets BuildConfig.DEBUG and routes actions to debugAction; closed in onDestroy.
        debugCommands = DebugCommands.register(this, BuildConfig.DEBUG, ::debugAction)
        discovery = Discovery(getSystemService(Context.NSD_SERVICE) as NsdManager) { hosts ->
            ui.update { it.copy(discoveredHosts = hosts) }
        }
        // A discovery failure is only logged; streaming still works, but discovered hosts stay
        // empty and select falls back to other names.
        runCatching { discovery.start() }.onFailure { if (PCamLog.events.enabled(Tag.Net, Level.WARN)) {
            PCamLog.events.write(Tag.Net, Level.WARN, "mDNS unavailable: ${it.message}")
        } }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_BATTERY_CHANGED); addAction(USB_STATE)
        }
        // From API 33 the runtime receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
        // Thermal status exists from API 29. It is seeded once and then kept current by the
        // listener, which is removed through thermalRegistration in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            systemThermal = power.currentThermalStatus
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                systemThermal = status
                checkThermal()
            }
            power.addThermalStatusListener(mainExecutor, listener)
            thermalRegistration = AutoCloseable { power.removeThermalStatusListener(listener) }
        }
        // Starts the lens probe now if camera permission is already granted.
        refreshCameraAccess()
        scope.launch {
            // Telemetry and the USB probe run on every other tick
            var half = false
            while (isActive) {
                delay(1000)
                PCamLog.refresh()
                active?.let {
                    // Refreshes the locks each second for the current transport; Wi-Fi is flagged
                    // so the locks can tell it apart from USB.
                    locks.streaming(it.endpoint.kind == TransportKind.Wifi)
                    perf.sample(
                        SystemClock.elapsedRealtime(),
                        PCamLog.events,
                        state.value,
                        it.queueDepth,
                        thermalStatus,
                        appliedSeq,
                        zoomRequest.current
                    )
                }
                half = !half
                if (half) {
                    report()
                    probeUsb()
                }
            }
        }
    }

    /**
     * Does nothing while a probe is running or once one has finished. Without camera permission on
     * API 23+ it also does nothing, and a later call can start the probe.
     */
    override fun refreshCameraAccess() {
        if (probing || probeComplete) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            probing = true
            probe(getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        }
    }

    /**
     * Probes on the IO dispatcher and publishes the result on the main thread. A failed probe
     * still sets probeComplete, leaving availableLenses empty and error set, so later connects
     * fail in connect with the no-camera message.
     */
    private fun probe(manager: CameraManager) {
        scope.launch {
            val result = withContext(Dispatchers.IO) { probeLenses(manager) }
            probing = false
            probeComplete = true
            if (PCamLog.events.enabled(Tag.Cam, Level.INFO)) {
                PCamLog.events.write(Tag.Cam, Level.INFO, "Camera probe lenses=${result.getOrNull()?.size ?: 0}")
            }
            result.exceptionOrNull()?.let { if (PCamLog.events.enabled(Tag.Cam, Level.ERROR)) {
                PCamLog.events.write(Tag.Cam, Level.ERROR, "Probe failed ${it.javaClass.simpleName}: ${it.message}")
            } }
            result.getOrNull()?.forEach {
                if (PCamLog.events.enabled(Tag.Cam, Level.INFO)) PCamLog.events.write(
                    Tag.Cam, Level.INFO, "Camera lensIndex=${it.index} name=${it.name} hardware=${hardwareLevel(it.hardwareLevel)} " +
                        "zoom=${it.zoomRange.min}..${it.zoomRange.max} modes=${it.modes.size}")
            }
            ui.update {
                it.copy(availableLenses = result.getOrNull().orEmpty(), error = result.exceptionOrNull()?.message)
            }
            // Publishing the lenses first matters: connect reads availableLenses from state.
            pending?.let { endpoint ->
                pending = null
                connect(endpoint)
            }
        }
    }

    /**
     * A STOP action stops the stream; an intent without a host is ignored. Always returns
     * START_NOT_STICKY, so the system does not restart the service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) { stopStream(); return START_NOT_STICKY }
        val host = intent?.getStringExtra("host") ?: return START_NOT_STICKY
        try {
            // Distinct request codes 0 and 1 keep the open and stop PendingIntents separate.
            val open = PendingIntent.getActivity(this, 0, Intent(this, ConnectionActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val stop = PendingIntent.getService(this, 1, Intent(this, CamForegroundService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(CHANNEL, "Camera streaming", NotificationManager.IMPORTANCE_LOW))
                Notification.Builder(this, CHANNEL)
            } else Notification.Builder(this)
            val note = builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.app_name)).setContentText("Streaming to $host").setContentIntent(open).setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Stop", stop).build()
            // From API 30 the foreground service is declared with the camera type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
            else startForeground(ID, note)
            foreground = true
            // A new start clears any kept failure, so a later stopStream ends normally.
            preserveFailure = false
            // The transport extra wins; otherwise the usb flag picks adb or Wi-Fi. An unknown id
            // makes first throw, which the catch turns into fail.
            val kind = TransportKind.entries.first { it.id == intent.getIntExtra("transport", if (intent.getBooleanExtra("usb", false)) TransportKind.UsbAdb.id else TransportKind.Wifi.id) }
            val endpoint = Endpoint(host, intent.getIntExtra("port", DEFAULT_PORT), intent.getStringExtra("token").orEmpty(), kind)
            // Before the probe finishes, the endpoint waits in pending and probe connects it
            // afterwards.
            if (!probeComplete) { pending = endpoint; refreshCameraAccess() }
            else connect(endpoint)
        } catch (t: Exception) { fail(t.message ?: "Unable to start camera foreground service") }
        return START_NOT_STICKY
    }

    /**
     * Controller calls go through a start intent, so onStartCommand builds the notification and
     * calls startForeground before connecting.
     */
    private fun launch(endpoint: Endpoint) {
        val intent = Intent(this, CamForegroundService::class.java)
            .putExtra("host", endpoint.host).putExtra("port", endpoint.port)
            .putExtra("token", endpoint.token).putExtra("transport", endpoint.kind.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }
    /**
     * Uses the loopback address and default port; connect logs this transport as probing adb
     * reverse.
     */
    override fun startUsbStream() { launch(Endpoint("127.0.0.1", DEFAULT_PORT, kind = TransportKind.UsbAdb)) }
    override fun connectUsbTether(host: String, port: Int, token: String) { launch(Endpoint(host, port, token, TransportKind.UsbTether)) }
    override fun connectWifi(host: String, port: Int) { launch(Endpoint(host, port)) }
    /**
     * Parse errors from parseQr reach the caller, and no intent is sent.
     */
    @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
    override fun connectFromQr(qrPayload: String) { launch(parseQr(qrPayload)) }

    /**
     * Registers the token with Redact before any logging, then starts a peer without making it
     * active; it becomes active only when select sees a control for it.
     */
    private fun connect(endpoint: Endpoint) {
        Redact.remember(endpoint.token)
        if (PCamLog.events.enabled(Tag.Net, Level.INFO)) PCamLog.events.write(Tag.Net, Level.INFO, "Connecting transport=${endpoint.kind} port=${endpoint.port}")
        if (!attempted.add(endpoint.kind)) capture.counters.reconnects.incrementAndGet()
        if (endpoint.kind == TransportKind.UsbAdb && PCamLog.events.enabled(Tag.Usb, Level.INFO)) PCamLog.events.write(Tag.Usb, Level.INFO, "Probing adb reverse port=${endpoint.port}")
        val lenses = state.value.availableLenses
        if (lenses.isEmpty()) return fail("No camera and video encoder share a supported capture mode")
        val settings = state.value.settings
        // The wire lens order is fixed once per stream, preferred lens first. A wire lens number is
        // a position in this list. finishStream empties it so the next stream re-ranks.
        if (wireLenses.isEmpty()) wireLenses = lenses.sortedWith(PreferredLensFirst(settings)).map(LensInfo::index)
        // Treats a lens's index as its position in availableLenses; the preferred lens is the
        // first wire lens.
        val initialLens = lenses[wireLenses.first()]
        // Advertises the largest mode by pixel area across all lenses, with ties broken by higher
        // maximum fps.
        val maxMode = lenses.flatMap(LensInfo::modes).maxWith(compareBy({ it.width * it.height }, Mode::fpsMax))
        // The lens the phone is zoomed on, if any, supplies the zoom range and current zoom sent
        // in the hello.
        val phoneLens = lenses.getOrNull(zoomLens ?: initialLens.index) ?: initialLens
        val zoomRange = phoneLens.zoomRange
        val hello = Wire.hello(store.uuid, settings.friendlyName, endpoint.kind,
            minOf(255, lenses.size), Profile(maxMode.width, maxMode.height, maxMode.fpsMax, 7_000),
            Build.VERSION.SDK_INT, endpoint.token, ZoomReport(zoomRange.min, zoomRange.max,
                zoomRange.clamp(state.value.currentZoom)), settings.rotationQuarterTurns, state.value.pcControlLocked)
        val peer = Peer(endpoint, hello, { drops -> capture.counters.drops.addAndGet(drops) }, { capture.requestKeyframe() })
        // A peer of the same kind is closed and dropped with its control and acknowledgement; if
        // it was active, frames stop until select runs again.
        peers.put(endpoint.kind, peer)?.let {
            it.close(); controls.remove(it); acknowledgements.remove(it)
            if (active == it) active = null
        }
        // Connecting is shown only when nothing is active, so a USB probe during a Wi-Fi stream
        // leaves the UI alone.
        if (active == null) ui.update {
            it.copy(connectionState = ConnectionState.Connecting, oemBlocksLockedCamera = false, error = null)
        }
        // Only the keyframe request runs inline, and it is honored only for the active peer; the
        // other callbacks are posted to the main scope.
        peer.start(
            { ack -> scope.launch { handleHelloAck(endpoint, peer, ack) } },
            { control -> scope.launch { handleCameraControl(endpoint, peer, control) } },
            { if (active === peer) capture.requestKeyframe() },
            { message -> scope.launch { handlePeerLost(endpoint, peer, message) } },
            { scope.launch { handleRotateRequest(peer) } },
            { wireLens, enabled -> scope.launch { handleTorchRequest(peer, wireLens, enabled) } }
        )
    }

    /**
     * Priority is USB tether, USB AOA, USB adb, then Wi-Fi, taking the first peer that already has
     * a control.
     */
    internal fun select() {
        val ordered = listOf(TransportKind.UsbTether, TransportKind.UsbAoa, TransportKind.UsbAdb, TransportKind.Wifi)
            .mapNotNull(peers::get)
        val selected = ordered.firstOrNull(controls::containsKey)
        val changedTransport = active != selected
        // The new receiver is reset before frames can reach it, so it starts at parameter sets
        // and a keyframe.
        if (changedTransport) selected?.reset()
        active = selected
        if (changedTransport) {
            perf.start(SystemClock.elapsedRealtime())
            if (PCamLog.events.enabled(Tag.Net, Level.INFO)) PCamLog.events.write(Tag.Net, Level.INFO, "Active transport=${selected?.endpoint?.kind ?: "none"}")
            // When the transport changes, the zoom request is seeded from the new peer's control.
            // A non-zero controlSeq takes its zoom. Otherwise the current zoom is kept if the
            // control's wire lens is the zoomed lens (wire lens 1 with wireLenses [2, 0, 1] is
            // lens 0), and 1 is used if not.
            appliedSeq = selected?.let(acknowledgements::get) ?: 0
            seenSeq = 0
            selected?.let(controls::get)?.let {
                seenSeq = it.controlSeq
                zoomRequest.set(
                    if (it.controlSeq != 0) it.zoom
                    else if (wireLenses.getOrNull(it.lens) == zoomLens) zoomRequest.current else 1f,
                    it.controlSeq
                )
            }
        }
        // With no usable peer, capture pauses and the locks are released, but peers stay open and
        // can be selected later.
        if (selected == null) {
            capture.pause(); actual = null; locks.close(); return
        }
        val pc = state.value.discoveredHosts.firstOrNull {
            it.ip == selected.endpoint.host && it.port == selected.endpoint.port
        }
        // Prefers the discovered host whose address and port match; otherwise Wi-Fi shows the
        // host, and other transports show the fixed PC label.
        val name = pc?.name ?: if (selected.endpoint.kind == TransportKind.Wifi) selected.endpoint.host else "Windows PC"
        ui.connected(selected.endpoint.kind, name)
        locks.streaming(selected.endpoint.kind == TransportKind.Wifi)
        applyControl(changedTransport)
        // A new transport's receiver gets a fresh keyframe so its first frames can be decoded.
        if (changedTransport) capture.requestKeyframe()
    }

    /**
     * Starts a fresh zoom session and drops anything tied to the old one: the delayed release
     * report, a queued throttled report, the gesture state and the pinch base.
     */
    private fun beginZoomSession() {
        zoomRequest.beginSession()
        remoteGuardReport?.cancel()
        remoteGuardReport = null
        queuedReport?.cancel()
        queuedReport = null
        gesture = PhoneZoomGesture()
        pinchRatio = null
    }

    /**
     * Needs an active peer with a control. A wire lens outside wireLenses falls back to lens index
     * 0, not to the first wire lens.
     */
    internal fun applyControl(changedTransport: Boolean = false) {
        val control = active?.let(controls::get) ?: return
        val settings = state.value.settings
        val lenses = state.value.availableLenses
        val lens = lenses.getOrNull(wireLenses.getOrNull(control.lens) ?: 0) ?: return
        // On a lens or transport change, a new zoom session starts, the request is clamped to the
        // new lens, and an exact capture size the new lens lacks is dropped.
        if (changedTransport || zoomLens != lens.index) {
            val zoomRange = lens.zoomRange
            beginZoomSession()
            zoomLens = lens.index
            clampDesiredZoom(zoomRange)
            ui.update {
                it.copy(activeLensIndex = lens.index, minZoom = zoomRange.min, maxZoom = zoomRange.max,
                    currentZoom = zoomRequest.ratio, captureSize = it.captureSize?.takeIf(lens.captureSizes::contains),
                    zoomSession = zoomRequest.session)
            }
            if (PCamLog.events.enabled(Tag.Cam, Level.INFO)) PCamLog.events.write(
                Tag.Cam, Level.INFO, "Lens selected lensIndex=${lens.index} zoom=${zoomRange.min}..${zoomRange.max}")
            report()
        }
        // A lens without flash forces the torch off.
        if (!lens.hasFlash && state.value.torchEnabled) setTorch(false)
        val exactSize = state.value.captureSize
        // An exact size overrides the control; otherwise the control is capped by settings. For
        // example, 1920x1080 at 60 fps with defaults of 1280x720 at 30 gives 1280x720 at 30.
        val desired = control.profile.copy(
            width = exactSize?.width ?: min(control.profile.width, settings.defaultMaxWidth),
            height = exactSize?.height ?: min(control.profile.height, settings.defaultMaxHeight),
            fps = min(control.profile.fps, settings.defaultMaxFps)
        )
        val compatible = lens.modes.filter { it.width <= desired.width && it.height <= desired.height }
        // An exact size limits the modes to those matching it, unless the thermal guard is hot.
        val rateModes = if (exactSize != null && !thermal.hot) {
            compatible.filter(exactSize::matches)
        } else {
            compatible
        }
        val throttled = thermal.apply(desired)
        // Fps is raised to the lowest minimum fps among those modes: a throttled 15 with modes
        // whose lowest minimum is 24 becomes 24. With no modes, the throttled fps stays.
        val cameraTarget = throttled.copy(
            fps = max(throttled.fps, rateModes.minOfOrNull(Mode::fpsMin) ?: throttled.fps)
        )
        // Control flag 8 hides the local preview
        val remoteBlackout = (control.flags and 8) != 0
        ui.requested(
            control.profile,
            remoteBlackout,
            !remoteBlackout && !overlay && preview != null
        )
        // Clamps again against the zoom range now in state, which the UI update above may have
        // changed.
        clampDesiredZoom(state.value.zoomRange)
        capture.setPreview(preview.takeUnless { remoteBlackout || overlay })
        captureTarget = cameraTarget
        // The camera gets the service's zoom request instead of the control's own zoom fields.
        capture.configure(
            lens,
            control.copy(
                zoom = zoomRequest.ratio,
                controlSeq = zoomRequest.sequence,
                zoomSession = zoomRequest.session
            ),
            cameraTarget,
            exactSize
        )
    }

    /**
     * Only a ratio outside the range is changed, and its sequence is kept: with range 1..5, 8
     * becomes 5. The debug log fires at most once per second.
     */
    private fun clampDesiredZoom(zoomRange: ZoomRange) {
        val requested = zoomRequest.ratio
        val applied = zoomRange.clamp(requested)
        if (requested == applied) return
        zoomRequest.set(applied, zoomRequest.sequence)
        val now = SystemClock.elapsedRealtime()
        if (now - lastZoomClampLog >= 1_000L) {
            lastZoomClampLog = now
            if (PCamLog.events.enabled(Tag.Cam, Level.DEBUG)) PCamLog.events.write(
                Tag.Cam, Level.DEBUG,
                "Zoom clamped requested=$requested applied=$applied range=${zoomRange.min}..${zoomRange.max} controlSeq=${zoomRequest.sequence.toUInt()}"
            )
        }
    }

    internal fun applyZoom() {
        clampDesiredZoom(state.value.zoomRange)
        capture.setZoom(zoomRequest.ratio, zoomRequest.sequence, zoomRequest.session)
    }
    /**
     * Snaps the ratio to the range's snap points; setExactZoom only clamps.
     */
    override fun setZoom(zoomRatio: Float, isDragging: Boolean) {
        editZoom(zoomRatio, isDragging, true)
    }

    override fun setExactZoom(zoomRatio: Float) {
        editZoom(zoomRatio, false, false)
    }

    /**
     * Ignored without an active peer, on a fixed zoom range, or for NaN or infinite ratios. A
     * sequence of 0 marks the request as a phone-side edit.
     */
    private fun editZoom(zoomRatio: Float, isDragging: Boolean, snap: Boolean) {
        val current = state.value
        if (active == null || !current.zoomRange.adjustable || !zoomRatio.isFinite())
            return
        val clamped = current.zoomRange.let { zoomRange ->
            if (snap) zoomRange.snap(zoomRatio) else zoomRange.clamp(zoomRatio)
        }
        val now = SystemClock.elapsedRealtime()
        val intentionalZoom = gesture.edit(isDragging, now)
        if (!isDragging) pinchRatio = null
        ui.update { it.copy(currentZoom = clamped) }
        zoomRequest.set(clamped, 0)
        applyZoom()
        // Intentional gestures report at once on release and are throttled while dragging; other
        // edits are always throttled.
        if (intentionalZoom) scheduleZoomReport(force = !isDragging) else scheduleZoomReport()
        if (!isDragging) {
            if (PCamLog.events.enabled(Tag.Cam, Level.INFO)) PCamLog.events.write(Tag.Cam, Level.INFO, "Phone zoom released ratio=$clamped")
            remoteGuardReport?.cancel()
            // After 255 ms, if no drag has resumed and the request is still this local ratio,
            // shows the confirmed zoom, when there is one, and reports. A newer release or a new
            // zoom session cancels it.
            remoteGuardReport = scope.launch {
                delay(255)
                if (!gesture.dragging && zoomRequest.ratio == clamped && zoomRequest.sequence == 0) {
                    zoomRequest.confirmed?.let { confirmed -> ui.update { update -> update.copy(currentZoom = confirmed) } }
                    report()
                }
            }
        }
    }

    /**
     * Running pinch base. Successive scale factors multiply from it rather than from the UI zoom:
     * base 2.0 with factors 1.1 and 1.1 gives 2.2 and then 2.42. It is cleared on release and by a
     * new zoom session.
     */
    private var pinchRatio: Float? = null
    override fun onPinchZoom(scaleFactor: Float) {
        if (!scaleFactor.isFinite() || scaleFactor <= 0f) return
        val current = state.value
        val range = current.zoomRange
        val base = pinchRatio ?: current.currentZoom
        val clamped = range.clamp(base * scaleFactor)
        pinchRatio = clamped
        setZoom(clamped, true)
    }

    internal var queuedReport: Job? = null
    private var lastZoomReport = -33L
    /**
     * Allows at most one report per 33 ms. With the last report at 1000 and now 1010, wait is 23,
     * and runZoomReport is queued unless one is already queued. Starting lastZoomReport at -33
     * lets the first call through.
     */
    internal fun scheduleZoomReport(force: Boolean = false) {
        val wait = lastZoomReport + 33 - SystemClock.elapsedRealtime()
        if (force || wait <= 0) {
            queuedReport?.cancel()
            queuedReport = null
            report()
        } else if (queuedReport == null) queuedReport = scope.launch { runZoomReport(wait) }
    }

    /**
     * Acts only when the guard flips: it logs, shows the warning, reports, and re-runs
     * applyControl so thermal.apply takes effect.
     */
    private fun checkThermal() {
        val previous = thermal.hot
        thermal.update(state.value.settings.thermalGuardEnabled, thermalStatus, temp)
        if (previous != thermal.hot) {
            if (PCamLog.events.enabled(Tag.Svc, Level.WARN)) PCamLog.events.write(Tag.Svc, Level.WARN, "Thermal guard active=${thermal.hot} status=$thermalStatus tempC=${temp / 10f}")
            ui.update { it.copy(thermalWarning = thermal.hot) }
            report(); applyControl()
        }
    }

    /**
     * Tries USB only while streaming over Wi-Fi with no adb peer yet, USB attached and auto-switch
     * on, at most every 4 seconds. It reuses the Wi-Fi token, and select's order then prefers adb
     * once a control arrives.
     */
    private fun probeUsb() {
        if (!foreground || active?.endpoint?.kind != TransportKind.Wifi ||
            peers.containsKey(TransportKind.UsbAdb) || !state.value.usbAvailable ||
            !state.value.settings.autoSwitchToUsb) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastUsbAttempt < 4_000) return
        lastUsbAttempt = now
        val token = active?.endpoint?.token.orEmpty()
        connect(Endpoint("127.0.0.1", DEFAULT_PORT, token, TransportKind.UsbAdb))
    }

    /**
     * Sends telemetry to every peer with a control, each with its own acknowledgement. During a
     * gesture that accepts remote zoom, it reports the requested zoom instead of the displayed
     * one.
     */
    internal fun report() {
        lastZoomReport = SystemClock.elapsedRealtime()
        val current = state.value
        val reportedZoom = if (gesture.acceptsRemote(lastZoomReport)) zoomRequest.current else current.currentZoom
        controls.keys.forEach { peer ->
            // Bit 128 of the thermal field reports that the OEM blocks the camera while locked
            peer.telemetry(Wire.telemetry(current.batteryPercent, current.isCharging, temp,
                thermalStatus or if (current.oemBlocksLockedCamera) 128 else 0,
                wireLenses.indexOf(current.activeLensIndex).coerceAtLeast(0), actual, ZoomReport(current.minZoom,
                    current.maxZoom, reportedZoom, acknowledgements[peer] ?: 0), current.settings.rotationQuarterTurns, current.pcControlLocked,
                current.availableLenses.getOrNull(current.activeLensIndex)?.hasFlash == true, current.torchEnabled))
        }
    }

    /**
     * Persists the new offset and reports it; frames pick it up through the per-frame rotation in
     * the capture callback.
     */
    override fun rotateCameraClockwise() {
        if (active == null) return
        val next = state.value.settings.rotatedClockwise()
        store.write(next)
        ui.update { it.copy(settings = next) }
        if (PCamLog.events.enabled(Tag.Cam, Level.INFO)) PCamLog.events.write(Tag.Cam, Level.INFO, "Camera rotation offset=${next.rotationDegrees}")
        report()
    }

    /**
     * The index is a lens index, not a wire position. Choosing the current zoom lens resets zoom
     * instead of switching.
     */
    override fun switchLens(index: Int) {
        if (active == null || index !in wireLenses) return
        if (index == zoomLens) {
            resetZoom()
            return
        }
        rememberWorkingSelection()
        applyPhoneLens(index, 1.0f)
    }

    /**
     * Saves a selection only while a profile is live and none is saved yet, so several changes in
     * a row keep the earliest working one.
     */
    private fun rememberWorkingSelection() {
        val current = state.value
        if (actual != null && restoreOnFailure == null) restoreOnFailure = PhoneSelection(
            current.activeLensIndex, current.captureSize, current.currentZoom
        )
    }

    /**
     * Rewrites every peer's control to the phone's lens and zoom with sequence 0, so the choice
     * holds whichever peer is active, then reconfigures.
     */
    internal fun applyPhoneLens(lensIndex: Int, zoomRatio: Float) {
        val wireLens = wireLenses.indexOf(lensIndex)
        if (wireLens < 0) return
        controls.entries.forEach {
            it.setValue(it.value.copy(lens = wireLens, zoom = zoomRatio, controlSeq = 0))
        }
        localLensUntil = SystemClock.elapsedRealtime() + 500
        zoomRequest.set(zoomRatio, 0)
        applyControl()
    }

    /**
     * Null clears the exact size. A size the active lens does not list, a repeat of the current
     * size, or no active peer is ignored.
     */
    override fun setCaptureSize(size: CaptureSize?) {
        val current = state.value
        val lens = current.availableLenses.getOrNull(current.activeLensIndex) ?: return
        if (active == null || size == current.captureSize ||
            size != null && size !in lens.captureSizes) return
        rememberWorkingSelection()
        ui.update { it.copy(captureSize = size) }
        applyControl()
    }

    /**
     * The torch can only turn on for a lens with flash; capture is told only on a change, but
     * telemetry is sent every time.
     */
    override fun setTorch(enabled: Boolean) {
        val current = state.value
        val next = enabled &&
            current.availableLenses.getOrNull(current.activeLensIndex)?.hasFlash == true
        if (current.torchEnabled != next) {
            capture.setTorch(next)
            ui.update { it.copy(torchEnabled = next) }
        }
        report()
    }

    override fun setAudioMuted(muted: Boolean) { ui.update { it.copy(audioMuted = muted) } }
    override fun setPcControlLocked(locked: Boolean) { ui.update { it.copy(pcControlLocked = locked) }; report() }
    /**
     * A new surface clears the unavailable flag before the preview is re-evaluated.
     */
    override fun setPreviewSurface(surface: Surface?) { preview = surface; ui.update { it.copy(previewUnavailable = false) }; refreshPreview() }
    override fun setKeepScreenOnOverlayActive(active: Boolean) { overlay = active; refreshPreview() }
    /**
     * The preview is hidden while the keep-screen-on overlay or a remote screen-saver request is
     * on.
     */
    private fun refreshPreview() {
        val surface = preview.takeUnless { overlay || state.value.remoteScreenSaverRequested }
        capture.setPreview(surface)
        ui.preview(surface != null)
    }

    /**
     * Persists the result, then re-checks the thermal guard, since its setting may have changed,
     * and reapplies the control with the new caps.
     */
    override fun updateSettings(transform: (CamSettings) -> CamSettings) {
        if (PCamLog.events.enabled(Tag.App, Level.INFO))
            PCamLog.events.write(Tag.App, Level.INFO, "Camera settings updated")
        val settings = transform(state.value.settings)
        store.write(settings); ui.update { it.copy(settings = settings) }
        checkThermal(); applyControl()
    }

    override fun buildBatteryExemptionIntent(): Intent = exemptionIntent(this)
    override fun buildOemBatterySettingsIntent(): Intent = oemIntent(this)
    private var preserveFailure = false
    /**
     * Keeps the failure through finishStream and then sets Error, so the message is not cleared by
     * the teardown.
     */
    internal fun fail(message: String) {
        if (PCamLog.events.enabled(Tag.Svc, Level.ERROR))
            PCamLog.events.write(Tag.Svc, Level.ERROR, "Stream failed reason=$message")
        preserveFailure = true; finishStream()
        ui.update { it.copy(connectionState = ConnectionState.Error, error = message) }
    }

    override fun stopStream() { preserveFailure = false; finishStream() }
    /**
     * Clears every per-stream field, closes all peers, pauses capture and releases the locks. It
     * empties wireLenses so the next stream re-ranks lenses, then stops the foreground state and
     * the service. attempted and seq are kept.
     */
    private fun finishStream() {
        if (active != null || foreground)
            if (PCamLog.events.enabled(Tag.Svc, Level.INFO))
                PCamLog.events.write(Tag.Svc, Level.INFO, "Stream stopped transport=${active?.endpoint?.kind ?: "none"}")
        captureTarget = null
        restoreOnFailure = null; localLensUntil = 0
        pending = null; active = null; controls.clear(); acknowledgements.clear(); peers.values.forEach(Peer::close); peers.clear()
        actual = null; capture.pause(); locks.close(); wireLenses = emptyList()
        beginZoomSession(); zoomLens = null
        zoomRequest.set(1f, 0); appliedSeq = 0
        ui.update { it.copy(minZoom = 1f, maxZoom = 1f, currentZoom = 1f, captureSize = null, zoomSession = zoomRequest.session) }
        // Controls are already cleared here, so the report from setTorch reaches no peer.
        if (state.value.torchEnabled) setTorch(false)
        ui.ended(preserveFailure)
        if (foreground) { foreground = false; stopForeground(true) }; stopSelf()
    }
    /**
     * While a peer is active, the live zoom is the service's request, not the UI value. Fps and
     * bitrate read 0 without a live profile.
     */
    private fun diagnosticLines(capabilities: Boolean): List<String> {
        val current = state.value
        val live = if (active != null) zoomRequest.current else current.currentZoom
        val exemption = exempt(this)
        val snapshot = DiagnosticState(
            Build.MODEL, Build.VERSION.SDK_INT, store.uuid,
            current.copy(batteryExemptionGranted = exemption, currentZoom = live),
            captureTarget, actual, capture.threeA, locks.cpuHeld, locks.radioHeld,
            thermalStatus, capture.counters, active?.queueDepth ?: 0,
            if (actual != null) perf.fps else 0.0, if (actual != null) perf.bitrateKbps else 0,
            appliedSeq, capture.encoderStatus
        )
        val recentEvents = PCamLog.events.ring.snapshot()
        return snapshot.lines(capabilities) +
            "Recent events (${recentEvents.size}/300)" + recentEvents.map { it.line() }
    }

    /**
     * Prints the diagnostic lines for a dumpsys request; the --capabilities argument adds
     * capability lines.
     */
    override fun dump(
        fd: FileDescriptor,
        writer: PrintWriter,
        args: Array<out String>
    ) {
        diagnosticLines(args.contains("--capabilities")).forEach(writer::println)
    }

    /**
     * A simulated status replaces the system one.
     */
    private val thermalStatus get() = simulatedThermal ?: systemThermal

    /**
     * Handles debug actions registered in onCreate. Log level names are matched in upper case, and
     * DEFAULT passes null to PCamLog.level.
     */
    internal fun debugAction(action: String, intent: Intent) {
        when (action) {
            "FORCE_KEYFRAME" -> capture.requestKeyframe(true)
            "SET_LOG_LEVEL" -> {
                val requested = intent.getStringExtra("level")?.uppercase(Locale.ROOT)
                val parsed = Level.entries.firstOrNull { it.name == requested }
                if (parsed != null || requested == "DEFAULT") {
                    PCamLog.level(parsed)
                    PCamLog.events.dumpLine("diagnosticLevel=$requested")
                } else if (PCamLog.events.enabled(Tag.App, Level.WARN))
                    PCamLog.events.write(Tag.App, Level.WARN, "Invalid diagnostic level")
            }
            "SIMULATE_THERMAL" -> {
                // -1 turns the simulation off
                val status = intent.getIntExtra("status", -2)
                // A missing status reads as -2 and is rejected. -1 clears the simulation, since
                // only values from THERMAL_STATUS_NONE (0) up are kept.
                if (status !in -1..PowerManager.THERMAL_STATUS_SHUTDOWN) {
                    if (PCamLog.events.enabled(Tag.Svc, Level.WARN))
                        PCamLog.events.write(Tag.Svc, Level.WARN, "Invalid simulated thermal status")
                    return
                }
                simulatedThermal = status.takeIf { it >= PowerManager.THERMAL_STATUS_NONE }
                if (PCamLog.events.enabled(Tag.Svc, Level.INFO))
                    PCamLog.events.write(Tag.Svc, Level.INFO, "Simulated thermal=${simulatedThermal ?: "off"} effective=$thermalStatus")
                checkThermal()
            }
            "DUMP_STATE" -> diagnosticLines(true).forEach(PCamLog.events::dumpLine)
        }
    }
    /**
     * Cleanup in finally runs even if finishStream throws: scope, discovery, thermal listener,
     * receiver and capture engine are released.
     */
    override fun onDestroy() {
        debugCommands?.close()
        if (PCamLog.events.enabled(Tag.Svc, Level.INFO)) PCamLog.events.write(Tag.Svc, Level.INFO, "Service destroyed")
        try { finishStream() } finally {
            scope.cancel(); discovery.close(); thermalRegistration?.close(); unregisterReceiver(receiver)
            capture.close(); super.onDestroy()
        }
    }

    companion object {
        /**
         * Action the notification's Stop button sends back to onStartCommand.
         */
        const val STOP = "app.belvito.camera.STOP"
        private const val CHANNEL = "camera"; private const val ID = 27480
        private const val USB_STATE = "android.hardware.usb.action.USB_STATE"
    }
}
