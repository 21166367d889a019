/*
 * Shows a live camera-streaming monitor that draws each CamUiState it is given and sends touches,
 * dialogs and gestures back to a CamController. The caller feeds new state through update(),
 * reports resume and pause through setForeground(), reports user activity through onInteraction(),
 * and ends the monitor with close(); after close most entry points do nothing. A main-looper
 * Handler runs the auto-blackout timeout and the drifting blackout status. Blackout swaps the
 * scrolling monitor for a black curtain and dims the window. Every zoom action first checks that
 * the state it was built from still matches both the rendered state and the controller's latest
 * state.
 */
package app.belvito.camera.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import app.belvito.camera.R
import app.belvito.camera.api.CamController
import app.belvito.camera.api.CamUiState
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.camera.CaptureSize
import app.belvito.camera.camera.LensInfo
import app.belvito.camera.protocol.TransportKind
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A FrameLayout holding two full-size children: the scrolling monitor and, drawn above it, the
 * blackout curtain. Only one of the two is visible at a time.
 */
class LiveMonitor(
    private val activity: Activity,
    private val controller: CamController,
) : FrameLayout(activity) {
    private val ui = MobileUi(activity)
    private val timer = Handler(Looper.getMainLooper())
    /**
     * Captured once at construction. updateWindow restores this value whenever the monitor is in
     * the background, closed, or not dimming.
     */
    private val originalBrightness = activity.window.attributes.screenBrightness
    /**
     * Starts from the controller's current value. After that it changes only through update(), so
     * it is the last state this view rendered.
     */
    private var state: CamUiState = controller.state.value

    private val monitor = ScrollView(context)
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val liveLabel = ui.text("", 11f, MobileUi.Green, wrap = true)
    private val batteryLabel = ui.text("", 11f, MobileUi.Green, wrap = true)
    private val bolt = ui.icon("bolt", 13, MobileUi.Green)
    private val temperature = ui.text("", 11f, MobileUi.Ink, wrap = true)
    /**
     * The preview is handed showPreviewState as a callback, so it can refresh the overlay message,
     * for example once the first frame arrives.
     */
    private val preview = MonitorPreview(context, controller, ::showPreviewState)
    private val previewMessage = ui.text("", 13f, MobileUi.Muted).apply { gravity = Gravity.CENTER }
    private var hidden = false
    /**
     * Child order matters: showPreviewState toggles child 0 (eye_off) and child 1 (eye) by index.
     */
    private val visibilityButton = pill(0xE50E1015.toInt(), MobileUi.Line)
    private val visibilityLabel = ui.text("", 11f, MobileUi.Ink, bold = true)
    private val controlMode = ui.text("Controlled by PC", 11f, MobileUi.Ink, bold = true)
    private val middle = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val lenses = row()
    /**
     * Keyed by LensInfo.index, not by position in the list, so restyling in showLenses matches
     * activeLensIndex.
     */
    private val lensButtons = mutableMapOf<Int, TextView>()
    private val rotationButton = zoomButton("", context.getString(R.string.rotate_action)) { controller.rotateCameraClockwise() }
    private val resolution = ui.text("", 13f, MobileUi.Cyan, bold = true)
    /**
     * A max of 1000 gives the slider a 0..1 fraction in thousandths. For example, progress 250 is
     * sent as 0.25.
     */
    private val zoomSlider = SeekBar(context).apply { max = 1000; contentDescription = "Camera zoom" }
    private val exactZoom = ui.text("", 13f, MobileUi.Ink, wrap = true)
    private val zoomRange = ui.text("", 12f, MobileUi.Muted, wrap = true)
    /**
     * Formats with up to two decimals and no trailing zeros: 1.0 becomes "1", 2.5 becomes "2.5",
     * 3.333 becomes "3.33". The default locale may use a comma, which is why enterZoom accepts
     * commas.
     */
    private val zoomFormat = DecimalFormat("0.##")
    private val zoomPresets = row()
    private val zoomOut = zoomButton("−", "Zoom out") {
        // The step is dropped if the zoom target changed since the last render, so a tap on stale
        // controls does nothing.
        if (currentZoomTarget(state)) controller.stepZoom(-1)
    }
    private val zoomIn = zoomButton("+", "Zoom in") {
        if (currentZoomTarget(state)) controller.stepZoom(1)
    }
    private val dock = row()
    /**
     * Assigned in buildMonitor, which init runs before the first update() reads it.
     */
    private lateinit var torch: LinearLayout
    private val curtain = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
    }
    private val dimStatus = ui.text("", 11f, 0xFF8396A5.toInt(), wrap = true).apply { gravity = Gravity.CENTER }
    private val dimCluster = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
    private var blackout = false
    /**
     * True only when the current blackout was started by a PC request. Only such a blackout is
     * ended when the PC withdraws the request.
     */
    private var remoteBlackout = false
    /**
     * The last seen remoteScreenSaverRequested, kept so update() reacts to edges and not to
     * levels.
     */
    private var previousRemote = false
    private var inForeground = false
    private var closed = false
    /**
     * The last value sent to setKeepScreenOnOverlayActive, so the controller is told only about
     * changes.
     */
    private var overlayReported = false
    /**
     * Index into drift's four-entry sequence; always stays in 0..3.
     */
    private var shift = 0
    /**
     * The state snapshot from when the user started dragging the slider; null when no drag is in
     * progress.
     */
    private var sliderDrag: CamUiState? = null
    /**
     * The state when the open dialog was shown. update() dismisses the dialog once the zoom target
     * no longer matches it.
     */
    private var pickerTarget: CamUiState? = null
    /**
     * The last rendered values. showLenses, showZoom and update compare against them to skip
     * rebuilding views that have not changed.
     */
    private var renderedLenses: List<LensInfo>? = null
    private var renderedZoom: CamUiState? = null
    private var renderedLensIndex: Int? = null
    private var renderedTorchEnabled: Boolean? = null

    /**
     * Auto-blackout fires only while the activity is in the foreground and the stream is Live.
     * Otherwise the run is simply dropped.
     */
    private val timeout = Runnable {
        if (inForeground && state.connectionState == ConnectionState.Live) enterBlackout(false)
    }

    // Moves the blackout status to a new offset every 45 seconds while the curtain is shown.
    private val drift = object : Runnable {
        override fun run() {
            val sequence = intArrayOf(8, -5, 2, -8)
            // Worked pass: with shift 0 the cluster moves dp(8) across and -dp(40 + -5) = -dp(35)
            // vertically; then shift becomes 1, and the next run uses dp(-5) and -dp(42).
            dimCluster.translationX = ui.dp(sequence[shift]).toFloat()
            dimCluster.translationY = -ui.dp(40 + sequence[(shift + 1) % sequence.size]).toFloat()
            shift = (shift + 1) % sequence.size
            // Rescheduling stops on its own once blackout ends or the app leaves the foreground.
            // wakeIfBlackout and setForeground also remove any pending run.
            if (inForeground && blackout) timer.postDelayed(this, 45_000)
        }
    }

    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * A zero-width, weighted spacer that soaks up leftover row width.
     */
    private fun space(weight: Float = 1f) = LinearLayout.LayoutParams(0, 1, weight)
    private fun fixed(width: Int, height: Int) = LinearLayout.LayoutParams(ui.dp(width), ui.dp(height))
    private fun pill(fill: Int, stroke: Int) = row().apply { background = ui.bg(fill, 30, stroke); setPadding(ui.dp(9), ui.dp(6), ui.dp(9), ui.dp(6)); gravity = Gravity.CENTER }
    private fun dot(color: Int) = View(context).apply { background = ui.bg(color, 9) }
    private fun gap() = Space(context).apply { layoutParams = fixed(5, 1) }
    /**
     * Makes the view focusable and labelled, so accessibility services can reach and activate
     * every custom control.
     */
    private fun action(view: View, description: String, click: () -> Unit) {
        view.contentDescription = description; view.isFocusable = true; view.setOnClickListener { click() }
    }

    /**
     * Order matters: buildMonitor must assign torch before update(state) reads it, and curtain is
     * added after monitor so it draws on top.
     */
    init {
        setBackgroundColor(MobileUi.Canvas)
        buildMonitor()
        buildBlackout()
        addView(monitor, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(curtain, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        update(state)
    }

    /**
     * Builds, from top to bottom: the status header, a flexible gap, the centred middle column
     * (preview stage, lens strip, resolution and rotation row, zoom controls), another flexible
     * gap, the dock, and the stop button.
     */
    private fun buildMonitor() {
        monitor.isFillViewport = true
        monitor.isVerticalScrollBarEnabled = false
        body.setPadding(ui.dp(16), ui.dp(20), ui.dp(16), ui.dp(16))
        monitor.addView(body)

        val header = row()
        val live = pill(0xFF10291F.toInt(), 0xFF205638.toInt())
        live.addView(dot(MobileUi.Green), fixed(7, 7)); live.addView(gap()); live.addView(liveLabel)
        val battery = pill(MobileUi.Panel, MobileUi.Line)
        battery.addView(batteryLabel); battery.addView(bolt, fixed(13, 13)); battery.addView(temperature)
        header.addView(live); header.addView(Space(context), space()); header.addView(battery)
        body.addView(header)
        // Weighted spacers above and below middle, together with isFillViewport, centre the
        // controls vertically when the content is shorter than the screen.
        body.addView(Space(context), LinearLayout.LayoutParams(1, ui.dp(12), 1f))

        // Keeps the preview area at a 16:9 aspect ratio.
        val stage = object : FrameLayout(context) {
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                val width = MeasureSpec.getSize(widthSpec)
                // Height is derived from width with integer division. For example, a width of 1080
                // gives 1080 * 9 / 16 = 607.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY))
            }
        }
        stage.background = ui.bg(MobileUi.Card, 16, MobileUi.Line)
        // foreground is only set on API 23 and later. It redraws the rounded border above the
        // preview, so the preview cannot cover it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) stage.foreground = ui.bg(Color.TRANSPARENT, 16, MobileUi.Line)
        // Clips the preview and overlays to the rounded background outline.
        stage.clipToOutline = true
        stage.addView(preview, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        stage.addView(previewMessage, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        visibilityButton.addView(ui.icon("eye_off", 15, MobileUi.Ink), fixed(15, 15))
        visibilityButton.addView(ui.icon("eye", 15, MobileUi.Ink), fixed(15, 15))
        visibilityButton.addView(gap()); visibilityButton.addView(visibilityLabel)
        action(visibilityButton, "Hide preview") { hidden = !hidden; showPreviewState() }
        stage.addView(visibilityButton, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(ui.dp(8), ui.dp(8), ui.dp(8), 0)
        })
        val controlBadge = pill(0xE50E1015.toInt(), MobileUi.Line)
        controlBadge.addView(ui.icon("monitor", 14, MobileUi.Cyan), fixed(14, 14))
        controlBadge.addView(gap()); controlBadge.addView(controlMode)
        action(controlBadge, "Change camera control") {
            // Flips the lock on the controller. The badge text changes only when the resulting
            // state comes back through update().
            controller.setPcControlLocked(!state.pcControlLocked)
        }
        stage.addView(controlBadge, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
            setMargins(ui.dp(8), 0, ui.dp(8), ui.dp(8))
        })
        val stageScale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private var gestureTarget: CamUiState? = null

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Takes a snapshot at gesture start. Returning false here rejects the whole pinch
                // when zoom is not adjustable or the rendered state is already stale.
                gestureTarget = state.takeIf { it.zoomRange.adjustable && currentZoomTarget(it) }
                return gestureTarget != null
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (gestureTarget != null && currentZoomTarget(gestureTarget!!)) {
                    // Sends each incremental scale factor while the snapshot still matches the
                    // current zoom target.
                    controller.onPinchZoom(detector.scaleFactor)
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                if (gestureTarget != null && currentZoomTarget(gestureTarget!!)) {
                    // Ends the pinch by sending the controller's own current zoom with false. This
                    // matches the slider, which passes false for its final value.
                    controller.setZoom(controller.state.value.currentZoom, false)
                }
                gestureTarget = null
            }
        }).apply { isQuickScaleEnabled = false }
        stage.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) view.parent.requestDisallowInterceptTouchEvent(true)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }
            stageScale.onTouchEvent(event)
            // The listener consumes every event, so the click is raised on UP to keep
            // accessibility click semantics.
            if (event.actionMasked == MotionEvent.ACTION_UP) view.performClick()
            true
        }
        middle.addView(stage, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val lensFrame = HorizontalScrollView(context).apply {
            isFillViewport = true
            isHorizontalScrollBarEnabled = true
            background = ui.bg(MobileUi.Panel, 28, MobileUi.Line)
            setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
            addView(lenses)
        }
        middle.addView(lensFrame, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) })

        resolution.gravity = Gravity.CENTER_VERTICAL
        // The resolution text acts as a button that opens the capture-size picker.
        action(resolution, "Choose capture resolution", ::chooseResolution)
        val entryRow = row()
        entryRow.addView(resolution, LinearLayout.LayoutParams(0, ui.dp(48), 1f))
        entryRow.addView(rotationButton, fixed(80, 48))
        middle.addView(entryRow)

        action(exactZoom, "Enter lens zoom", ::enterZoom)
        exactZoom.minHeight = ui.dp(44); exactZoom.gravity = Gravity.CENTER_VERTICAL
        val zoomText = row()
        zoomText.addView(exactZoom, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        zoomText.addView(zoomRange)
        middle.addView(zoomText)
        val sliderRow = row()
        sliderRow.addView(zoomOut)
        sliderRow.addView(zoomSlider, LinearLayout.LayoutParams(0, ui.dp(44), 1f))
        sliderRow.addView(zoomIn)
        middle.addView(sliderRow)
        val presetScroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(zoomPresets)
        }
        middle.addView(presetScroll)
        zoomSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Takes a snapshot when the drag starts. onProgressChanged and onStopTrackingTouch
            // then compare against this snapshot, not the latest state.
            override fun onStartTrackingTouch(seekBar: SeekBar) { sliderDrag = state }
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Skips progress changes made in code, such as those from syncZoomThumb, so they
                // are not echoed back to the controller.
                if (!fromUser) return
                if (currentZoomTarget(sliderDrag ?: state)) {
                    // The flag is true only during a tracked drag. Changes without tracking, such
                    // as key presses, fall back to the current state and send false.
                    controller.setZoomBySlider(progress.toFloat() / seekBar.max, sliderDrag != null)
                } else {
                    // When the target went stale, the thumb snaps back to the rendered zoom
                    // instead of sending a value.
                    syncZoomThumb(state)
                }
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val drag = sliderDrag
                // Cleared before the check, so later showZoom calls resync the thumb even if the
                // final send is skipped.
                sliderDrag = null
                if (drag != null && currentZoomTarget(drag)) {
                    controller.setZoomBySlider(seekBar.progress.toFloat() / seekBar.max, false)
                } else {
                    syncZoomThumb(state)
                }
            }
        })
        // Its width is set in onSizeChanged; centring keeps it in the middle when narrower than
        // the body.
        body.addView(middle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        body.addView(Space(context), LinearLayout.LayoutParams(1, ui.dp(12), 1f))

        // The torch is the first dock button, so it gets no start margin. update() restyles it
        // from torchEnabled.
        torch = dockButton("flashlight", "Torch", false) { controller.setTorch(!state.torchEnabled) }
        // The primary-styled dock button starts a local (non-remote) blackout.
        dockButton("moon", "Blackout screen", true) { enterBlackout(false) }
        body.addView(dock)

        val stop = row().apply { gravity = Gravity.CENTER; background = ui.bg(MobileUi.Red, 30) }
        stop.addView(ui.icon("stop", 16, MobileUi.Deep), fixed(16, 16)); stop.addView(gap())
        stop.addView(ui.text("Stop streaming", 13f, MobileUi.Deep, bold = true))
        action(stop, "Stop streaming") { controller.stopStream() }
        body.addView(stop, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(12) })
    }

    /**
     * Sizes the middle column so the 16:9 stage fits both the width and the height left after 252
     * dp of other content. For a 400×800 view with ui.dp returning its input, the width is
     * min(368, max(210, 548 * 16 / 9 = 974)) = 368. For 800×400 it is min(768, max(210, 263)) =
     * 263.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        val available = (width - ui.dp(32)).coerceAtLeast(1)
        val wide = (height - ui.dp(252)) * 16 / 9
        val target = min(available, maxOf(ui.dp(210), wide))
        // Reassigns layoutParams only on change, because each assignment requests another layout
        // pass.
        if (middle.layoutParams.width != target) {
            middle.layoutParams = middle.layoutParams.apply { this.width = target }
        }
    }

    /**
     * Appends a weighted, equal-width button to the dock. Every button after the first gets an 8
     * dp start margin. The button is returned so the caller can keep a reference, as done for
     * torch.
     */
    private fun dockButton(icon: String, label: String, primary: Boolean, click: () -> Unit): LinearLayout {
        val button = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = ui.bg(if (primary) 0xFF004C69.toInt() else MobileUi.Panel, 12, if (primary) 0xFF10769D.toInt() else MobileUi.Line)
        }
        button.addView(ui.icon(icon, 20, if (primary) MobileUi.Cyan else MobileUi.Muted), fixed(20, 20))
        button.addView(ui.text(label, 11f, MobileUi.Ink, bold = true).apply {
            gravity = Gravity.CENTER; setPadding(0, ui.dp(3), 0, 0)
        })
        action(button, label, click)
        dock.addView(button, LinearLayout.LayoutParams(0, ui.dp(64), 1f).apply { if (dock.childCount > 0) marginStart = ui.dp(8) })
        return button
    }

    /**
     * The curtain consumes every touch. Only a double tap, or an accessibility click, reaches
     * wakeIfBlackout through performClick.
     */
    private fun buildBlackout() {
        val status = pill(0xFF05070A.toInt(), 0xFF222833.toInt())
        status.addView(dot(0xFF18723F.toInt()), fixed(7, 7)); status.addView(gap()); status.addView(dimStatus)
        dimCluster.addView(status)
        dimCluster.addView(ui.text("Double-tap anywhere to wake controls", 12f, 0xFF687586.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(0, ui.dp(8), 0, 0)
        })
        curtain.addView(dimCluster, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER).apply {
            setMargins(ui.dp(22), 0, ui.dp(22), 0)
        })
        action(curtain, "Blackout screen. Double-tap anywhere to wake controls.") { wakeIfBlackout() }
        val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is needed for the detector to keep receiving events and
            // recognise a double tap.
            override fun onDown(event: MotionEvent) = true
            override fun onDoubleTap(event: MotionEvent) = curtain.performClick()
        })
        curtain.setOnTouchListener { _, event -> gestures.onTouchEvent(event); true }
    }

    /**
     * Does nothing after close. The previous state is compared before it is overwritten, to detect
     * changes to the delay and to the error.
     */
    fun update(next: CamUiState) {
        if (closed) return
        val delayChanged = state.settings.autoBlackoutDelaySec != next.settings.autoBlackoutDelaySec
        val errorChanged = state.error != next.error
        state = next
        val target = pickerTarget
        // Closes an open dialog whose zoom target or lens no longer matches, so it cannot apply
        // values to the wrong target.
        if (target != null && !target.sameZoomTarget(next)) picker?.dismiss()
        // An error is shown once, when it changes while Live, and not on every update that still
        // carries it.
        if (next.error != null && errorChanged && next.connectionState == ConnectionState.Live) {
            Toast.makeText(context, next.error, Toast.LENGTH_LONG).show()
        }
        // Any transport other than Wifi, including null, is labelled USB.
        val transport = if (next.activeTransport == TransportKind.Wifi) "Wi-Fi" else "USB"
        liveLabel.text = "LIVE • $transport • ${next.currentHeight}p ${next.currentFps}fps"
        batteryLabel.text = "${next.batteryPercent}%"
        bolt.visibility = if (next.isCharging) View.VISIBLE else View.GONE
        // Rounds to whole degrees, so 38.6 becomes "39°C".
        val temp = String.format(Locale.getDefault(), "%.0f°C", next.batteryTempC)
        temperature.text = " • $temp"
        temperature.visibility = if (next.thermalWarning) View.VISIBLE else View.GONE
        temperature.setTextColor(if (next.thermalWarning) MobileUi.Amber else MobileUi.Ink)
        dimStatus.text = "Streaming to ${next.connectedHostName.takeIf(String::isNotBlank) ?: "Windows PC"} • $transport • ${next.currentHeight}p • $temp"
        controlMode.text = if (next.pcControlLocked) "Phone control" else "Controlled by PC"

        // Null when activeLensIndex is out of range. The resolution picker and torch are then
        // disabled.
        val lens = next.availableLenses.getOrNull(next.activeLensIndex)
        rotationButton.text = context.getString(R.string.camera_rotation, next.settings.rotationDegrees)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rotationButton.stateDescription = context.getString(
                R.string.rotation_angle,
                next.settings.rotationDegrees,
            )
        }
        resolution.isEnabled = lens?.captureSizes?.isNotEmpty() == true
        resolution.text = "Resolution   ${next.captureSize?.label ?: "Auto"}  ▾"
        torch.isEnabled = lens?.hasFlash == true
        torch.alpha = if (torch.isEnabled) 1f else 0.45f
        // The background drawable is rebuilt only when torchEnabled actually changes.
        if (renderedTorchEnabled != next.torchEnabled) {
            torch.background = ui.bg(
                if (next.torchEnabled) 0xFF004C69.toInt() else MobileUi.Panel,
                12,
                if (next.torchEnabled) MobileUi.Cyan else MobileUi.Line,
            )
            renderedTorchEnabled = next.torchEnabled
        }
        torch.contentDescription = when {
            !torch.isEnabled -> "Torch unavailable on this lens"
            next.torchEnabled -> "Turn torch off"
            else -> "Turn torch on"
        }
        showLenses(next); showZoom(next)
        val requested = next.remoteScreenSaverRequested
        // Edge detection: a blackout starts only on a false-to-true change of the PC request. It
        // ends only on a true-to-false change, and only if this blackout came from the PC; a
        // blackout the user started stays.
        val startedByPc = requested && !previousRemote
        val endedByPc = !requested && previousRemote && remoteBlackout
        previousRemote = requested
        if (startedByPc) enterBlackout(true)
        if (endedByPc) wakeIfBlackout()
        showPreviewState()
        updateWindow()
        // A changed delay restarts the auto-blackout timer with the new value.
        if (delayChanged) onInteraction()
    }

    private fun zoomButton(label: String, description: String, click: () -> Unit) =
        ui.text(label, 14f, MobileUi.Cyan, bold = true).apply {
            gravity = Gravity.CENTER; minWidth = ui.dp(42); minHeight = ui.dp(44)
            action(this, description, click)
        }

    /**
     * Its initializer runs after init. The first update() from init never reads it, because
     * pickerTarget is still null and the delay has not changed.
     */
    private var picker: AlertDialog? = null
    /**
     * Only one dialog is open at a time. The auto-blackout timer is stopped, and onInteraction
     * will not restart it while picker is set.
     */
    private fun openPicker(builder: AlertDialog.Builder): AlertDialog {
        picker?.dismiss()
        timer.removeCallbacks(timeout)
        pickerTarget = state
        val dialog = builder.show()
        picker = dialog
        // The identity check stops a dialog replaced by a newer one from clearing the newer
        // dialog's fields. On dismissal of the current dialog the timer restarts.
        dialog.setOnDismissListener { if (picker === dialog) { picker = null; pickerTarget = null; onInteraction() } }
        return dialog
    }

    private fun chooseResolution() {
        val lens = state.availableLenses.getOrNull(state.activeLensIndex) ?: return
        // The null first entry stands for Auto. The checked index comes from indexOf, which gives
        // -1 (nothing checked) if the current size is not listed.
        val choices = listOf<CaptureSize?>(null) + lens.captureSizes
        val names = choices.map { size ->
            if (size == null) return@map "Auto (follow PC)"
            val first = "${size.width}×${size.height}"
            // The label is shown alone when it equals the dimensions. Otherwise both appear, for
            // example "1080p (1920×1080) · up to 60 fps", with fps taken as the highest fpsMax
            // among the modes that match the size.
            val listed = if (size.label == first) first else "${size.label} ($first)"
            "$listed · up to ${lens.modes.filter(size::matches).maxOf { it.fpsMax }} fps"
        }
        val builder = AlertDialog.Builder(activity).setTitle("${lens.name} · Capture resolution")
            .setSingleChoiceItems(names.toTypedArray(), choices.indexOf(state.captureSize)) { dialog, which ->
                controller.setCaptureSize(choices[which]); dialog.dismiss()
            }.setNegativeButton("Cancel", null)
        openPicker(builder)
    }

    private fun enterZoom() {
        // The snapshot is used for the range, the default text and the final check, so a target
        // change while the dialog is open drops the value.
        val snapshot = state
        val range = snapshot.displayedZoomRange
        if (!range.adjustable) return
        val zoom = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSingleLine(); setText(zoomFormat.format(snapshot.displayedZoom)); selectAll()
            contentDescription = "Lens zoom ratio"
        }
        val holder = FrameLayout(activity).apply { setPadding(ui.dp(22), 0, ui.dp(22), 0); addView(zoom) }
        val limits = rangeLabel(range.min, range.max)
        val dialog = AlertDialog.Builder(activity).setTitle("Lens zoom ($limits)").setView(holder)
            .setPositiveButton("Apply", null).setNegativeButton("Cancel", null)
            .let(::openPicker)
        // The listener is replaced after show(), so invalid input keeps the dialog open with an
        // error instead of dismissing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Commas become dots, so input typed in comma-decimal locales, or text pre-filled by
            // zoomFormat, still parses.
            val value = zoom.text.toString().trim().replace(',', '.').toFloatOrNull()
            if (value == null || !value.isFinite() || value !in range.min..range.max) {
                zoom.error = "Enter a zoom within $limits"
            } else {
                if (currentZoomTarget(snapshot)) controller.setExactZoom(snapshot.lensZoom(value))
                dialog.dismiss()
            }
        }
    }

    /**
     * True only if not closed and the snapshot has the same zoom target as both the last rendered
     * state and the controller's latest state.
     */
    private fun currentZoomTarget(expected: CamUiState) =
        !closed && expected.sameZoomTarget(state) && expected.sameZoomTarget(controller.state.value)

    private fun rangeLabel(min: Float, max: Float) =
        "${zoomFormat.format(min)}× – ${zoomFormat.format(max)}×"

    private fun syncZoomThumb(next: CamUiState) {
        // Maps the 0..1 fraction onto the slider. For example, 0.4236 * 1000 = 423.6 rounds to
        // 424.
        zoomSlider.progress = (next.sliderProgress * zoomSlider.max).roundToInt()
    }

    /**
     * Text and enabled flags refresh on every call. Preset buttons are rebuilt only when the zoom
     * target or displayed range changes.
     */
    private fun showZoom(next: CamUiState) {
        val range = next.displayedZoomRange
        exactZoom.text = "Lens zoom ${zoomFormat.format(next.displayedZoom)}×"
        zoomRange.text = if (range.adjustable) rangeLabel(range.min, range.max) else ""
        exactZoom.isEnabled = next.zoomRange.adjustable
        zoomSlider.isEnabled = next.zoomRange.adjustable
        // While the user drags the same target, the thumb is left under their finger instead of
        // being reset.
        if (sliderDrag?.sameZoomTarget(next) != true) syncZoomThumb(next)
        if (renderedZoom?.sameZoomTarget(next) == true && renderedZoom?.displayedZoomRange == range) return
        renderedZoom = next
        zoomOut.isEnabled = zoomSlider.isEnabled
        zoomIn.isEnabled = zoomSlider.isEnabled
        zoomPresets.removeAllViews()
        if (!zoomSlider.isEnabled) return
        next.zoomPresets.forEach { preset ->
            val label = "${zoomFormat.format(preset)}×"
            zoomPresets.addView(zoomButton(label, "Zoom to $label") {
                // Each preset closes over the state it was built from, so a stale button is
                // ignored by currentZoomTarget.
                if (currentZoomTarget(next)) controller.setZoom(next.lensZoom(preset), false)
            })
        }
        zoomPresets.addView(zoomButton("Reset", "Reset zoom") {
            if (currentZoomTarget(next)) controller.resetZoom()
        })
    }

    /**
     * The list is compared by identity, so any new list instance rebuilds the buttons. With the
     * same list, only the highlight is redrawn, and only when the active index changed.
     */
    private fun showLenses(next: CamUiState) {
        if (renderedLenses !== next.availableLenses) {
            renderedLenses = next.availableLenses; lenses.removeAllViews(); lensButtons.clear()
            next.availableLenses.forEach { lens ->
                val label = listOfNotNull(lens.shortLabel, lens.captureSizes.firstOrNull()?.label).joinToString("\n")
                val item = ui.text(label, 12f, MobileUi.Muted, wrap = true).apply {
                    gravity = Gravity.CENTER; minWidth = ui.dp(55); setPadding(ui.dp(9), 0, ui.dp(9), 0)
                    action(this, "Select ${lens.name}") { controller.switchLens(lens.index) }
                }
                lensButtons[lens.index] = item
                lenses.addView(item, LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(48), 1f))
            }
        } else if (renderedLensIndex == next.activeLensIndex) return
        renderedLensIndex = next.activeLensIndex
        lensButtons.forEach { (index, view) ->
            val active = index == next.activeLensIndex
            view.isSelected = active; view.background = if (active) ui.bg(MobileUi.Cyan, 24) else null
            view.setTextColor(if (active) MobileUi.Deep else MobileUi.Muted)
        }
    }

    /**
     * The preview runs only when the user has not hidden it, the app is in the foreground, there
     * is no blackout, and the PC has not paused it. The message shows the first reason that
     * applies, in order: PC pause, hidden, unavailable, no frame yet.
     */
    fun showPreviewState() {
        val visible = !hidden && inForeground && !blackout && !state.remoteScreenSaverRequested
        preview.configure(state.availableLenses.getOrNull(state.activeLensIndex), visible, state.settings.rotationDegrees)
        // INVISIBLE rather than GONE keeps the stage layout fixed while the preview is off.
        preview.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        previewMessage.text = when {
            state.remoteScreenSaverRequested -> "Preview paused by PC"
            hidden -> "Preview hidden"
            state.previewUnavailable -> "Preview unavailable at this camera quality"
            !preview.hasFrame -> "Waiting for camera preview…"
            else -> ""
        }
        previewMessage.visibility = if (previewMessage.text.isEmpty()) View.GONE else View.VISIBLE
        val text = if (hidden) "Show preview" else "Hide preview"
        visibilityButton.getChildAt(0).visibility = if (hidden) View.GONE else View.VISIBLE
        visibilityButton.getChildAt(1).visibility = if (hidden) View.VISIBLE else View.GONE
        visibilityLabel.text = text
        visibilityButton.contentDescription = text
        // The toggle is disabled while the PC's pause request overrides it.
        visibilityButton.isEnabled = !state.remoteScreenSaverRequested
    }

    private fun enterBlackout(remote: Boolean) {
        // A second call never overwrites remoteBlackout, so a blackout the user started is not
        // turned into a remote one.
        if (blackout || closed) return
        blackout = true
        remoteBlackout = remote
        timer.removeCallbacks(timeout)
        showPreviewState(); monitor.visibility = View.GONE; curtain.visibility = View.VISIBLE
        updateWindow()
        timer.removeCallbacks(drift)
        // Runs drift at once to place the status. It keeps rescheduling itself only while in the
        // foreground.
        drift.run()
    }

    /**
     * Returns true only when it actually left blackout. Afterwards the preview and window are
     * restored and the auto-blackout timer restarts.
     */
    fun wakeIfBlackout(): Boolean {
        if (!blackout || closed) return false
        blackout = false
        remoteBlackout = false
        timer.removeCallbacks(drift)
        curtain.visibility = View.GONE; monitor.visibility = View.VISIBLE
        updateWindow(); showPreviewState(); onInteraction()
        return true
    }

    fun saveState() = Bundle().apply {
        putString("peer", state.connectedHostName)
        putBoolean("hidden", hidden); putBoolean("blackout", blackout)
        putBoolean("remoteOrigin", remoteBlackout)
        putBoolean("remoteRequest", state.remoteScreenSaverRequested)
    }

    /**
     * Applies saved state only for the same connected host. A remote-origin blackout is restored
     * only while the PC still requests it. The second branch undoes a blackout that the first
     * update() of a new instance starts on seeing the request, when the user had woken the screen
     * before saving.
     */
    fun restoreState(saved: Bundle) {
        if (closed || state.connectedHostName != saved.getString("peer")) return
        hidden = saved.getBoolean("hidden")
        val remoteOrigin = saved.getBoolean("remoteOrigin")
        if (saved.getBoolean("blackout") && (!remoteOrigin || state.remoteScreenSaverRequested)) {
            enterBlackout(remoteOrigin)
        } else if (saved.getBoolean("remoteRequest") && state.remoteScreenSaverRequested) {
            wakeIfBlackout()
        }
        showPreviewState()
    }

    /**
     * Restarts the countdown on each call. A delay of 0 disables auto-blackout; 30 schedules it
     * after 30,000 ms.
     */
    fun onInteraction() {
        timer.removeCallbacks(timeout)
        val delay = state.settings.autoBlackoutDelaySec
        if (inForeground && !closed && !blackout && picker == null && delay > 0) timer.postDelayed(timeout, delay * 1_000L)
    }

    /**
     * Repeated calls with the same value are ignored. Drift is cancelled and restarted only when
     * resuming into blackout.
     */
    fun setForeground(resumed: Boolean) {
        if (closed || inForeground == resumed) return
        inForeground = resumed
        updateWindow(); showPreviewState(); onInteraction()
        timer.removeCallbacks(drift)
        if (blackout && resumed) drift.run()
    }

    private fun updateWindow() {
        // The controller hears only about changes to the overlay flag.
        val overlay = !closed && inForeground && blackout
        if (overlayReported != overlay) {
            overlayReported = overlay
            controller.setKeepScreenOnOverlayActive(overlay)
        }
        keepScreenOn = inForeground && !closed
        // Same rule as the label: any non-null transport other than Wifi counts as USB.
        val usb = state.activeTransport != null && state.activeTransport != TransportKind.Wifi
        val brightness = if (!inForeground || closed) originalBrightness else when {
            blackout -> 0.025f
            usb && state.settings.dimOnUsb -> 0.12f
            else -> originalBrightness
        }
        val attrs = activity.window.attributes
        // Window attributes are reassigned only when the brightness differs, because each
        // assignment updates the window.
        if (attrs.screenBrightness != brightness) { attrs.screenBrightness = brightness; activity.window.attributes = attrs }
    }

    fun close() {
        if (closed) return
        // An in-progress slider drag is committed before closed is set, since currentZoomTarget
        // returns false once closed.
        sliderDrag?.takeIf(::currentZoomTarget)?.let { controller.setZoom(controller.state.value.currentZoom, false) }
        sliderDrag = null
        closed = true
        // The dialog's dismiss listener calls onInteraction, which does nothing now that closed is
        // true.
        picker?.dismiss()
        timer.removeCallbacks(timeout); timer.removeCallbacks(drift)
        // Runs with closed set, so updateWindow reports no overlay, clears keepScreenOn and
        // restores the original brightness.
        preview.configure(null, false); updateWindow()
    }
}
