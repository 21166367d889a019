/*
 * Builds the camera app's settings page entirely in code: a scroll view holding a back bar, three
 * card groups (device identity, background and lock survival, connection) and a version footer.
 * The init block creates every view and then calls render with the controller's current state.
 * Every user edit goes through change, which passes a copy-based update to the controller and then
 * re-renders from the controller's state. render writes switch states while the updating flag is
 * set, so those writes do not loop back into change. Dialogs go through present, which keeps at
 * most one open and lets close dismiss it.
 */
package app.belvito.camera.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.belvito.camera.R
import app.belvito.camera.api.CamController
import app.belvito.camera.api.CamUiState
import app.belvito.camera.settings.CamSettings
import app.belvito.camera.settings.exempt

/**
 * Shorthands passed as width and height to addView and LayoutParams throughout the screen.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * onBack is not stored; only the back button's click listener uses it. requestCameraAccess is
 * optional and used only by editLens when no lens is listed and the camera permission is missing.
 */
class SettingsScreen(
    private val activity: Activity,
    private val controller: CamController,
    private val requestCameraAccess: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    private val ui = MobileUi(activity)
    /**
     * Vertical column that every header, group card and the footer is appended to, in creation
     * order.
     */
    private val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(20))
    }
    /**
     * Root view for the caller to attach; fill-viewport stretches the column to the screen height
     * when its content is shorter.
     */
    val view = ScrollView(activity).apply {
        setBackgroundColor(MobileUi.Canvas)
        isFillViewport = true
        addView(body, MATCH, WRAP)
    }
    /**
     * The value labels returned by valueRow; their rows open the editors and render rewrites their
     * text.
     */
    private val friendly: TextView
    private val preferred: TextView
    private val quality: TextView
    /**
     * Assigned inside the init run block before render first reads it.
     */
    private lateinit var lock: Switch
    private val blackout: Switch
    private val thermal: Switch
    private val usb: Switch
    private val dim: Switch
    /**
     * Battery status badge; render sets its text, colours, background and whether it is clickable.
     */
    private val battery = ui.text("", 11f)
    private val oemWarning = ui.text("This phone paused its camera when the screen locked.", 12f, MobileUi.Amber)

    // Suppresses switch callbacks while render() syncs their checked state.
    private var updating = false
    /**
     * The dialog currently shown, if any; cleared by its own dismiss listener or by close.
     */
    private var dialog: AlertDialog? = null

    init {
        val bar = row()
        val back = ui.icon("back", 20, MobileUi.Ink).apply {
            setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
            background = ripple(ui.bg(MobileUi.Panel, 24, MobileUi.Line))
            contentDescription = "Back"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = true
            setOnClickListener { onBack() }
        }
        bar.addView(back, ui.dp(42), ui.dp(42))
        bar.addView(ui.text("Settings", 19f, MobileUi.Ink, true), params().apply { marginStart = ui.dp(9) })
        body.addView(bar, MATCH, WRAP)

        val device = group("Device Identity")
        // Each value row's click runs the matching editor; the returned label is what render
        // updates.
        friendly = valueRow(device, "Friendly Name", MobileUi.Ink, ::editName)
        preferred = valueRow(device, "Preferred Lens", MobileUi.Cyan, ::editLens)
        quality = valueRow(device, "Default Max Quality", MobileUi.Ink, ::editQuality)

        val survival = group("Background & Lock Survival", shield = true)
        // Builds the lock card: a switch row whose label carries the battery badge, then the OEM
        // settings button and the OEM warning.
        run {
            val locked = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(12), ui.dp(5), ui.dp(12), ui.dp(12))
            }
            val line = row()
            val text = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, ui.dp(8), ui.dp(5), ui.dp(7))
            }
            val switchLabel = "Allow Running While Locked"
            text.addView(ui.text(switchLabel, 13f))
            battery.setPadding(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2))
            text.addView(battery, params().apply { topMargin = ui.dp(4) })
            line.addView(text, weighted())
            // The label doubles as the switch's content description.
            lock = control(switchLabel) { on ->
                change { it.copy(allowStreamingWhenLocked = on) }
            }
            line.addView(lock)
            // Child 0 is the title text added above, so tapping the title toggles the switch;
            // adding views before it would move this listener onto another view.
            text.getChildAt(0).setOnClickListener { lock.toggle() }
            // Only clickable while the app is not exempt from battery optimisation, because render
            // switches clickability off once exempt.
            battery.setOnClickListener {
                openSystem(controller.buildBatteryExemptionIntent())
            }
            locked.addView(line, MATCH, WRAP)
            val oemButton = row().apply {
                minimumHeight = ui.dp(38)
                background = ripple(ui.bg(0xFF292319.toInt(), 6, 0xFF61441E.toInt()))
                setPadding(ui.dp(9), 0, ui.dp(8), 0)
                contentDescription = "OEM Battery Whitelist Settings"
                isFocusable = true
                setOnClickListener { openSystem(controller.buildOemBatterySettingsIntent()) }
                addView(ui.text("OEM Battery Whitelist Settings", 12f, MobileUi.Amber, true), weighted())
                addView(ui.icon("chevron", 16, MobileUi.Amber), ui.dp(16), ui.dp(16))
            }
            locked.addView(oemButton, params(MATCH).apply { topMargin = ui.dp(3) })
            locked.addView(oemWarning, params(MATCH).apply { topMargin = ui.dp(6) })
            survival.addView(locked, MATCH, WRAP)
        }
        // Switch on writes a 15-second delay and off writes 0; render shows it on for any positive
        // delay, so a stored 30 shows on and becomes 0 when turned off.
        blackout = toggleRow(
            survival,
            "Auto Blackout Screen After 15s",
        ) { on -> change { it.copy(autoBlackoutDelaySec = if (on) 15 else 0) } }
        thermal = toggleRow(
            survival,
            "Thermal Guard (Step down FPS above 43°C)",
        ) { on -> change { it.copy(thermalGuardEnabled = on) } }

        val connection = group("Connection")
        usb = toggleRow(connection, "Auto-Switch to USB When Plugged In") { on ->
            change { it.copy(autoSwitchToUsb = on) }
        }
        dim = toggleRow(connection, "Dim Screen Automatically on USB") { on ->
            change { it.copy(dimOnUsb = on) }
        }
        body.addView(
            ui.text(
                activity.getString(R.string.app_name) + "  0.1.0  ·  Build 40",
                11f,
                MobileUi.Muted,
                mono = true,
            ),
            params().apply {
                topMargin = ui.dp(18)
                marginStart = ui.dp(4)
            },
        )
        // Must run last, because render reads every field assigned above.
        render(controller.state.value)
    }

    private fun params(width: Int = WRAP) = LinearLayout.LayoutParams(width, WRAP)
    private fun weighted() = LinearLayout.LayoutParams(0, WRAP, 1f)
    private fun row() = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    /**
     * The white rounded mask limits the ripple to a rounded shape over the optional base
     * background.
     */
    private fun ripple(base: Drawable? = null) =
        RippleDrawable(ColorStateList.valueOf(0x3838BDF8), base, ui.bg(Color.WHITE, 8))

    /**
     * Adds a header row and then an empty card to body and returns the card for rows to be added
     * into. The shield variant adds an icon, a brighter title and a distinct border colour; the
     * 1dp padding keeps rows inside the border and clipping keeps row ripples inside the rounded
     * corners.
     */
    private fun group(title: String, shield: Boolean = false): LinearLayout {
        val header = row().apply { setPadding(ui.dp(4), 0, 0, 0) }
        if (shield) header.addView(ui.icon("shield", 16, MobileUi.Cyan), ui.dp(16), ui.dp(16))
        header.addView(
            ui.text(title, 13f, if (shield) MobileUi.Ink else MobileUi.Muted, true),
            params().apply { if (shield) marginStart = ui.dp(5) },
        )
        body.addView(header, params(MATCH).apply { topMargin = ui.dp(18); bottomMargin = ui.dp(8) })
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.bg(MobileUi.Panel, 12, if (shield) 0xFF245269.toInt() else MobileUi.Line)
            clipToOutline = true
            setPadding(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1))
        }.also { body.addView(it, MATCH, WRAP) }
    }

    /**
     * Adds a 1dp divider before every row except the first child, so dividers appear only between
     * entries. In the survival card the lock block is child 0, so the blackout row gets a divider.
     */
    private fun item(group: LinearLayout): LinearLayout {
        if (group.childCount > 0) {
            group.addView(View(activity).apply { setBackgroundColor(MobileUi.Line) }, MATCH, ui.dp(1))
        }
        val row = row().apply { minimumHeight = ui.dp(48); setPadding(ui.dp(12), ui.dp(3), ui.dp(12), ui.dp(3)) }
        group.addView(row, MATCH, WRAP)
        return row
    }

    /**
     * Title takes the spare width; the value is capped at 170dp and two lines, ellipsized at the
     * end.
     */
    private fun valueRow(group: LinearLayout, title: String, valueColor: Int, action: () -> Unit): TextView {
        val row = item(group).apply {
            background = ripple()
            isFocusable = true
            setOnClickListener { action() }
        }
        row.addView(ui.text(title, 13f, MobileUi.Muted), weighted())
        val value = ui.text("", 12f, valueColor, true, true).apply {
            gravity = Gravity.END
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = ui.dp(170)
        }
        row.addView(value, params().apply { marginStart = ui.dp(6) })
        return value
    }

    /**
     * Tints are cleared on API 23 and up so the state drawables' own colours show. The listener
     * drops changes made while updating is true, which is what render relies on.
     */
    private fun control(title: String, onChange: (Boolean) -> Unit) = Switch(activity).apply {
        contentDescription = title
        showText = false
        switchMinWidth = ui.dp(45)
        minHeight = ui.dp(42)
        splitTrack = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            trackTintList = null
            thumbTintList = null
        }
        trackDrawable = stateDrawable(MobileUi.Cyan, MobileUi.Raised, 43, 24)
        thumbDrawable = stateDrawable(MobileUi.Deep, MobileUi.Muted, 18, 18, inset = 3)
        setOnCheckedChangeListener { _, checked -> if (!updating) onChange(checked) }
    }

    /**
     * Builds a pill whose corner radius is half its height. The checked state is added first
     * because a StateListDrawable uses the first matching entry and the empty state matches
     * everything. Example: the thumb is an 18dp circle inset 3dp.
     */
    private fun stateDrawable(
        checked: Int,
        normal: Int,
        widthDp: Int,
        heightDp: Int,
        inset: Int = 0,
    ): StateListDrawable = StateListDrawable().apply {
        fun shape(color: Int) = ui.bg(color, heightDp / 2).apply {
            setSize(ui.dp(widthDp), ui.dp(heightDp))
        }
        addState(intArrayOf(android.R.attr.state_checked), InsetDrawable(shape(checked), ui.dp(inset)))
        addState(intArrayOf(), InsetDrawable(shape(normal), ui.dp(inset)))
    }

    /**
     * The whole row toggles the switch. The text and the row are hidden from accessibility, so a
     * screen reader lands only on the switch, which carries the title as its description.
     */
    private fun toggleRow(group: LinearLayout, title: String, onChange: (Boolean) -> Unit): Switch {
        val row = item(group)
        val switch = control(title, onChange)
        row.addView(
            ui.text(title, 13f).apply {
                setPadding(0, ui.dp(4), ui.dp(8), ui.dp(4))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            weighted(),
        )
        row.addView(switch)
        row.setOnClickListener { switch.toggle() }
        row.isFocusable = false
        row.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return switch
    }

    /**
     * Lens label fallback: the lens whose index matches the setting, else the first lens, else a
     * hint that depends on the camera permission. Example: preferred index 2 with lenses indexed 0
     * and 1 shows lens 0's name.
     */
    fun render(state: CamUiState) {
        val settings = state.settings
        friendly.text = settings.friendlyName
        val lens = state.availableLenses.firstOrNull { it.index == settings.preferredLensIndex }
            ?: state.availableLenses.firstOrNull()
        preferred.text = lens?.name ?: if (needsCameraAccess()) "Enable camera" else "Unavailable"
        quality.text = qualityLabel(settings.defaultMaxWidth, settings.defaultMaxHeight, settings.defaultMaxFps)
        // Setting isChecked fires the listeners; the flag stops them from calling change, which
        // would update settings and re-enter render.
        updating = true
        lock.isChecked = settings.allowStreamingWhenLocked
        blackout.isChecked = settings.autoBlackoutDelaySec > 0
        thermal.isChecked = settings.thermalGuardEnabled
        usb.isChecked = settings.autoSwitchToUsb
        dim.isChecked = settings.dimOnUsb
        updating = false
        // The badge reflects the live exemption status each render, since the user can change it
        // in system settings.
        val exempted = exempt(activity)
        battery.text = if (exempted) "Battery unrestricted" else "Battery optimized  ›"
        battery.setTextColor(if (exempted) MobileUi.Green else MobileUi.Amber)
        battery.background = if (exempted) ui.bg(0xFF0D3021.toInt(), 14, 0xFF215438.toInt())
        else ripple(ui.bg(0xFF292319.toInt(), 14, 0xFF61441E.toInt()))
        battery.isClickable = !exempted
        battery.isFocusable = !exempted
        battery.contentDescription = if (exempted) "Battery unrestricted"
        else "Battery optimized. Request unrestricted battery use."
        oemWarning.visibility = if (state.oemBlocksLockedCamera) View.VISIBLE else View.GONE
    }

    /**
     * Re-renders from the controller's state read right after the update, so the screen shows what
     * the controller holds rather than the local edit.
     */
    private fun change(update: (CamSettings) -> CamSettings) {
        controller.updateSettings(update)
        render(controller.state.value)
    }

    /**
     * Edits the friendly name in a dialog pre-filled with the current value and fully selected.
     */
    private fun editName() {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine()
            setText(controller.state.value.settings.friendlyName)
            selectAll()
            contentDescription = "Friendly name"
        }
        val container = LinearLayout(activity).apply {
            setPadding(ui.dp(20), ui.dp(6), ui.dp(20), 0)
            addView(input, MATCH, WRAP)
        }
        val created = present(AlertDialog.Builder(activity)
            .setTitle("Friendly Name")
            .setView(container)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null))
        // The Save handler is attached after show, replacing the default one that would dismiss,
        // so invalid input keeps the dialog open with an error. The name is trimmed before
        // validation and saving.
        created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = input.text.toString().trim()
            if (!CamSettings.isValidName(value)) input.error = "Enter a name from 1 to 63 UTF-8 bytes."
            else { change { it.copy(friendlyName = value) }; created.dismiss() }
        }
        input.requestFocus()
        // Forces the keyboard open along with the dialog.
        created.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * With no lenses it asks for camera access when that is missing and a callback was given;
     * otherwise it shows a toast and opens nothing.
     */
    private fun editLens() {
        val state = controller.state.value
        val lenses = state.availableLenses
        if (lenses.isEmpty()) {
            if (needsCameraAccess() && requestCameraAccess != null) requestCameraAccess.invoke()
            else Toast.makeText(activity, "No supported camera lens is available.", Toast.LENGTH_SHORT).show()
            return
        }
        // A preferred index not in the list gives -1, which becomes 0, matching render's
        // first-lens fallback; the chosen position maps back to that lens's own index.
        val current = lenses.indexOfFirst { it.index == state.settings.preferredLensIndex }.coerceAtLeast(0)
        choose("Preferred Lens", lenses.map { it.pickerLabel }, current) { change { settings -> settings.copy(preferredLensIndex = lenses[it].index) } }
    }

    /**
     * Below API 23 the permission is granted at install, so this always returns false there.
     */
    private fun needsCameraAccess(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

    /**
     * Only exactly 3840x2160 is labelled 4K; other sizes use the height, for example 1920x1080 at
     * 60 gives "1080p 60fps".
     */
    private fun qualityLabel(width: Int, height: Int, fps: Int): String =
        "${if (width == 3840 && height == 2160) "4K" else "${height}p"} ${fps}fps"

    private fun editQuality() {
        val settings = controller.state.value.settings
        val formats = listOf(1280 to 720, 1920 to 1080, 2560 to 1440, 3840 to 2160)
        // Eight presets: four resolutions, each at 30 and 60 fps.
        val options = formats.flatMap { (w, h) -> listOf(Triple(w, h, 30), Triple(w, h, 60)) }.toMutableList()
        val current = Triple(settings.defaultMaxWidth, settings.defaultMaxHeight, settings.defaultMaxFps)
        // A stored value outside the presets is appended so it stays selectable and highlighted;
        // for example 1280x720 at 24 becomes index 8, "720p 24fps".
        if (current !in options) options += current
        val selected = options.indexOf(current)
        choose("Default Max Quality", options.map { (w, h, f) ->
            qualityLabel(w, h, f)
        }, selected) { index ->
            val (w, h, f) = options[index]
            change { it.copy(defaultMaxWidth = w, defaultMaxHeight = h, defaultMaxFps = f) }
        }
    }

    /**
     * Picking an item applies it at once and dismisses; only Cancel leaves the setting unchanged.
     */
    private fun choose(title: String, options: List<String>, current: Int, selected: (Int) -> Unit) {
        val builder = AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(options.toTypedArray(), current) { picker, index ->
            selected(index)
            picker.dismiss()
        }.setNegativeButton("Cancel", null)
        present(builder)
    }

    /**
     * Dismisses any open dialog first so only one is ever tracked. The identity check keeps a
     * replaced dialog's dismiss from clearing the reference to the newer one.
     */
    private fun present(builder: AlertDialog.Builder): AlertDialog {
        close()
        val created = builder.show()
        this.dialog = created
        created.setOnDismissListener { if (this.dialog === created) this.dialog = null }
        // Buttons exist only after show; the null-safe call skips a button the dialog lacks, such
        // as the positive one in choose.
        for (button in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            created.getButton(button)?.setTextColor(MobileUi.Cyan)
        }
        return created
    }

    /**
     * Only activity-not-found and security failures fall back to this app's system details page;
     * any other runtime exception is rethrown. If the details page is also missing, a toast is
     * shown.
     */
    private fun openSystem(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (exception: RuntimeException) {
            if (exception !is ActivityNotFoundException && exception !is SecurityException) throw exception
            val fallback = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}"),
            )
            try {
                activity.startActivity(fallback)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(activity, "Battery settings are unavailable on this device.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Also called by present before each new dialog, and safe to call when no dialog is open.
     */
    fun close() {
        dialog?.dismiss()
        dialog = null
    }

}
