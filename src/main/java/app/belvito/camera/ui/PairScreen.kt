package app.belvito.camera.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.belvito.camera.transport.DEFAULT_PORT
import java.net.URI
import java.net.URISyntaxException

/**
 * The Pair and UsbPair pages: a QR scanner with manual address entry below it. The activity
 * decides when the camera may run; this page only shows the scanner's state.
 */
internal class PairScreen(
    private val activity: Activity,
    private val manual: Boolean,
    private val onAddress: (host: String, port: Int) -> Unit,
    onCode: (String) -> Unit,
    onBack: () -> Unit,
    private val requestCamera: () -> Unit,
    onAdb: (() -> Unit)?,
) : LinearLayout(activity) {
    private val ui = MobileUi(activity)
    private val status = ui.text("", 13f, MobileUi.Muted)
    private val retry = ui.button("Retry", ::retryScan)
    private val field = EditText(activity)
    // Tracks whether scanning was last turned on, so a stale message is cleared only when the
    // camera actually (re)starts rather than on every repeated call.
    private var scanning = false
    private val preview = QrCameraPreview(activity, { code -> scanning = false; onCode(code) }) { text, canRetry ->
        // A failed camera has stopped itself, so the next setCameraActive(true) counts as a restart.
        if (canRetry) scanning = false
        showMessage(text, canRetry)
    }
    // Square by width, so the brackets frame the code the same way on every screen.
    private val scanner = object : FrameLayout(activity) {
        override fun onMeasure(widthSpec: Int, heightSpec: Int) = super.onMeasure(widthSpec, widthSpec)
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(MobileUi.Canvas)
        pad(this, 16, 12, 16, 12)

        addView(row().apply {
            pad(this, 10, 0, 14, 0)
            background = ui.bg(MobileUi.Panel, 24, MobileUi.Line)
            addView(ui.icon("back", 18, MobileUi.Ink), space(18, 18))
            addView(ui.text("Back", 13f, MobileUi.Ink, true), space(-2, -2).apply { leftMargin = dp(6) })
            contentDescription = "Back"
            // The row is one target announced as Back; its icon and label are not read separately.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = true
            setOnClickListener { onBack() }
        }, space(-2, 42))

        val content = column()
        addView(ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }, LayoutParams(MATCH_PARENT, 0, 1f))

        val usb = onAdb != null
        val heading = when { manual -> "Enter PC Address"; usb -> "Pair over USB"; else -> "Scan PC QR Code" }
        val note = when {
            manual -> "Type the address shown by Good Old Cam on your PC."
            usb -> "Scan the USB pairing code shown by Good Old Cam on your PC."
            else -> "Open Add Phone in Good Old Cam on your PC and point the camera at its code."
        }
        content.addView(ui.text(heading, 19f, MobileUi.Ink, true), space(-1, -2).apply { topMargin = dp(18) })
        content.addView(ui.text(note, 13f, MobileUi.Muted), space(-1, -2).apply { topMargin = dp(6) })

        scanner.apply {
            background = ui.bg(MobileUi.Card, 16, MobileUi.Line)
            // Clips the camera image to the rounded card.
            clipToOutline = true
            addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(ScanBrackets(activity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { setMargins(dp(36), dp(36), dp(36), dp(36)) })
            // Manual entry never uses the camera, so the scanner is not shown at all.
            visibility = if (manual) GONE else VISIBLE
        }
        content.addView(scanner, space(-1, -2).apply { topMargin = dp(16) })
        status.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        content.addView(status, space(-1, -2).apply { topMargin = dp(10) })
        retry.contentDescription = "Retry"
        content.addView(retry, space(-1, 44).apply { topMargin = dp(8) })
        showMessage(null, false)

        if (onAdb != null) content.addView(row().apply {
            background = ui.bg(MobileUi.Raised, 32, MobileUi.Line)
            gravity = Gravity.CENTER
            addView(ui.icon("usb", 18, MobileUi.Cyan), space(18, 18))
            addView(ui.text("Use USB debugging", 13f, MobileUi.Ink, true), space(-2, -2).apply { leftMargin = dp(8) })
            contentDescription = "Use USB debugging"
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = true
            setOnClickListener { onAdb() }
        }, space(-1, 48).apply { topMargin = dp(12) })

        content.addView(ui.text(if (manual) "PC address" else "Or enter the PC address", 13f, MobileUi.Muted, true),
            space(-1, -2).apply { topMargin = dp(18); bottomMargin = dp(8) })
        field.apply {
            contentDescription = "PC address"
            hint = "192.168.1.20:27480"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            textSize = 15f
            setTextColor(MobileUi.Ink)
            setHintTextColor(MobileUi.Muted)
            typeface = android.graphics.Typeface.MONOSPACE
            background = ui.bg(MobileUi.Panel, 12, MobileUi.Line)
            pad(this, 14, 0, 14, 0)
            setOnEditorActionListener { _, action, _ -> (action == EditorInfo.IME_ACTION_GO).also { if (it) connect() } }
        }
        content.addView(field, space(-1, 48))
        content.addView(ui.button("Connect", ::connect, primary = true).apply { contentDescription = "Connect" },
            space(-1, 48).apply { topMargin = dp(10) })

        if (manual) {
            field.requestFocus()
            // Posted so the field is attached to the window before the keyboard is asked for.
            field.post { activity.getSystemService(InputMethodManager::class.java)?.showSoftInput(field, 0) }
        }
    }

    fun setCameraActive(active: Boolean, searching: Boolean = false) {
        val on = active && !searching && !manual
        if (on && !scanning) showMessage(null, false)
        scanning = on
        preview.setActive(on)
        when {
            searching -> showMessage(SEARCHING, false)
            manual || on -> Unit
            !hasCamera() -> showMessage("Allow camera access to scan the code, or enter the PC address below.", true)
            // A finished USB search leaves no stale "Looking" text behind.
            status.text.toString() == SEARCHING -> showMessage(null, false)
        }
    }

    fun saveDraft(): Bundle = Bundle().apply { putString("address", field.text.toString()) }

    fun restoreDraft(draft: Bundle) {
        val address = draft.getString("address") ?: return
        field.setText(address); field.setSelection(address.length)
    }

    private fun connect() {
        // parseManualAddress throws for anything but host[:port].
        val uri = runCatching { parseManualAddress(field.text.toString().trim()) }.getOrNull()
        if (uri == null) {
            field.error = "Enter a PC address such as 192.168.1.20 or 192.168.1.20:27480"
            field.requestFocus(); return
        }
        field.error = null
        // URI keeps the brackets around an IPv6 host; sockets want the bare address.
        onAddress(uri.host.removeSurrounding("[", "]"), if (uri.port == -1) DEFAULT_PORT else uri.port)
    }

    private fun retryScan() {
        showMessage(null, false)
        // Without permission the activity asks for it and restarts scanning once it is granted.
        if (!hasCamera()) requestCamera() else { scanning = true; preview.setActive(true) }
    }

    private fun showMessage(text: String?, canRetry: Boolean) {
        // Assigns only on change, so the polite live region does not repeat itself.
        if (status.text?.toString().orEmpty() != text.orEmpty()) status.text = text
        status.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
        retry.visibility = if (canRetry && !manual) VISIBLE else GONE
    }

    private fun hasCamera() = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun dp(value: Int) = ui.dp(value)
    private fun pad(view: View, left: Int, top: Int, right: Int, bottom: Int) = view.setPadding(dp(left), dp(top), dp(right), dp(bottom))
    /** Negative sizes are LayoutParams constants and pass through unscaled; others are dp. */
    private fun space(width: Int, height: Int) = LayoutParams(if (width < 0) width else dp(width), if (height < 0) height else dp(height))
    private fun row() = LinearLayout(activity).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun column() = LinearLayout(activity).apply { orientation = VERTICAL }

    private companion object { const val SEARCHING = "Looking for your PC over USB…" }
}

@Throws(URISyntaxException::class)
fun parseManualAddress(address: String): URI {
    // Rejects path, query, fragment and user-info characters, so only host[:port] can get through.
    require(address.isNotBlank() && address.none { it.isWhitespace() || it in "/?#@" })
    // Accept a bare IPv6 literal as well as the bracketed host:port form.
    val authority = if (address.count { it == ':' } > 1 && !address.startsWith('[')) "[$address]"
    else address
    // URI parses a dangling colon as an address without a port.
    require(!authority.endsWith(':'))
    // The tcp scheme is only used to make URI parse a host and port.
    val uri = URI("tcp://$authority")
    // A port of -1 means none was given. A host that fails to parse leaves host null.
    require(!uri.host.isNullOrBlank() && (uri.port == -1 || uri.port in 1..65535))
    return uri
}
