/*
 * Builds the connect screen as an Android view tree in code: a fixed header, a scrolling middle
 * with the USB card, a status notice and the list of nearby PCs, and two actions pinned at the
 * bottom. Every view is created once during construction. render then takes each CamUiState and
 * updates those views in place, remembering the last USB flags, busy flag and host list so that
 * only the parts that changed are rebuilt. Clicks go back out through the constructor callbacks,
 * and each PC row calls onConnect with its own host.
 */
package app.belvito.camera.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.belvito.camera.R
import app.belvito.camera.api.CamUiState
import app.belvito.camera.api.ConnectionState
import app.belvito.camera.transport.DiscoveredPc

/**
 * Only onConnect is kept as a property, because PC rows built later in displayHosts call it. The
 * other callbacks are captured once by views created during construction.
 */
internal class ConnectScreen(
    context: Context,
    onUsb: () -> Unit,
    private val onConnect: (DiscoveredPc) -> Unit,
    onPair: (manual: Boolean) -> Unit,
    onSettings: () -> Unit,
    onStop: () -> Unit,
) : LinearLayout(context) {
    private val ui = MobileUi(context)

    private val identity = ui.text("", 11f, MobileUi.Muted, mono = true)
    private val usbCard = column()
    private val usbTitle = ui.text("", 14f, MobileUi.Ink, bold = true)
    private val usbNote = ui.text("", 12f, MobileUi.Muted)
    private val usbIcon = FrameLayout(context)
    private val usbAction = action("Start USB Camera", "video", primary = true, onUsb)
    private val notice = row()
    private val noticeText = ui.text("", 13f)
    private val cancel = ui.button("Cancel", onStop)
    private val count = ui.text("", 11f, MobileUi.Cyan, mono = true)
    private val pcs = column()
    private val scan = action("Scan PC QR Code", "scan", primary = false) { onPair(false) }
    private val manual = ui.button("Enter IP Manually", { onPair(true) })

    // Cached inputs so views are only rebuilt when they actually change.
    private var lastUsb: Pair<Boolean, Boolean>? = null
    private var lastBusy: Boolean? = null
    /**
     * Holds a copy made by toList, so later changes to the caller's list cannot make the next
     * comparison miss a change.
     */
    private var shownHosts: List<DiscoveredPc>? = null

    /**
     * Property initializers above run before this block, in textual order, so every view field
     * already exists when it is added here and when render runs at the end.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(MobileUi.Canvas)
        pad(this, 16, 12, 16, 8)

        addView(row().apply {
            addView(iconTile("goodoldcam", MobileUi.Cyan, 32, 18, 0xFF00405A.toInt(), 7, 0xFF246880.toInt()), space(32, 32))
            addView(ui.text(context.getString(R.string.app_name), 18f, MobileUi.Ink, bold = true), space(-2, -2).apply { leftMargin = dp(8) })
            identity.apply {
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                maxWidth = dp(136)
                pad(this, 9, 5, 9, 5)
                background = ui.bg(MobileUi.Panel, 24, MobileUi.Line)
            }
            // The weighted slot takes the row's free width, and END gravity keeps the identity
            // pill against the settings tile; maxWidth 136dp with end ellipsis keeps long names
            // from pushing the tile off the row.
            addView(FrameLayout(context).apply { addView(identity, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END)) }, weighted(0).apply { leftMargin = dp(6) })
            addView(iconTile("settings", MobileUi.Ink, 44, 19, MobileUi.Panel, 24, MobileUi.Line).apply {
                contentDescription = "Settings"
                isFocusable = true
                setOnClickListener { onSettings() }
            }, space(44, 44).apply { leftMargin = dp(8) })
        }, space(-1, -2))

        val content = column()
        // Height 0 with weight 1 lets the scroll area fill whatever the header and the two bottom
        // actions leave, so scan and manual entry stay visible however long the PC list grows.
        addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(content)
        }, LayoutParams(MATCH_PARENT, 0, 1f))

        pad(usbCard, 16, 16, 16, 16)
        usbCard.addView(row().apply {
            addView(usbIcon, space(44, 44))
            addView(column().apply {
                addView(usbTitle)
                addView(usbNote, space(-1, -2).apply { topMargin = dp(3) })
            }, weighted(12))
        })
        usbCard.addView(usbAction, space(-1, 48).apply { topMargin = dp(12) })
        content.addView(usbCard, space(-1, -2).apply { topMargin = dp(16) })

        notice.apply {
            pad(this, 12, 6, 8, 6)
            background = ui.bg(MobileUi.Raised, 10, MobileUi.Line)
            // A polite live region lets accessibility services announce changes to the status text
            // without interrupting speech in progress.
            noticeText.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
            addView(noticeText, weighted(0))
            addView(cancel, space(-2, 42))
        }
        content.addView(notice, space(-1, -2).apply { topMargin = dp(10) })

        content.addView(row().apply {
            addView(ui.text("Nearby Windows PCs • Wi-Fi", 13f, MobileUi.Muted, true), weighted(0))
            addView(count)
            pad(this, 4, 0, 4, 0)
        }, space(-1, -2).apply { topMargin = dp(18); bottomMargin = dp(8) })
        content.addView(pcs, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        addView(scan, space(-1, 48).apply { topMargin = dp(8) })
        manual.apply {
            setTextColor(MobileUi.Cyan)
            background = ui.bg(MobileUi.Canvas, 24)
        }
        addView(manual, space(-1, 48).apply { topMargin = dp(6) })
        // lastUsb and lastBusy start null, so this default render always runs both rebuild
        // branches and fills in the USB text and the empty-list placeholder before any real state
        // arrives.
        render(CamUiState())
    }

    fun render(state: CamUiState) {
        identity.text = state.settings.friendlyName
        val usbKey = state.usbAvailable to state.debugUsbOnly
        // The pair compares both flags at once. For example, going from (false, false) to (true,
        // false) redraws the title, note, colors and icon, while another render with the same pair
        // changes none of them.
        if (usbKey != lastUsb) {
            lastUsb = usbKey
            usbTitle.text = if (state.usbAvailable) "USB Cable Detected" else "Connect with USB"
            // debugUsbOnly is checked first, so its message wins even when usbAvailable is also
            // true.
            usbNote.text = when {
                state.debugUsbOnly -> "USB debugging is on. Open Good Old Cam and tap Start USB Camera."
                state.usbAvailable -> "With USB tethering on, tap Start USB Camera to connect to Good Old Cam."
                else -> "Connect a data cable and turn on USB tethering."
            }
            val active = state.usbAvailable
            val color = if (active) MobileUi.Green else MobileUi.Cyan
            val edge = if (active) 0xFF21613A.toInt() else MobileUi.Line
            usbCard.background = ui.bg(MobileUi.Panel, 16, edge)
            usbIcon.background = ui.bg(
                if (active) 0xFF132C25.toInt() else MobileUi.Raised,
                12,
                edge,
            )
            // Clearing first keeps repeated USB changes from stacking several icons in the tile.
            usbIcon.removeAllViews()
            usbIcon.addView(
                ui.icon("usb", 22, color),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER),
            )
        }
        val connecting = state.connectionState == ConnectionState.Connecting
        // A blank host name falls back to "PC", and an Error with no error text gets a generic
        // line. Any other connection state yields null, which hides the whole notice below.
        val message = when (state.connectionState) {
            ConnectionState.Connecting -> "Connecting to ${state.connectedHostName.ifBlank { "PC" }}…"
            ConnectionState.Error -> state.error ?: "Couldn’t connect to the PC."
            ConnectionState.PausedByLock -> "Camera paused while the phone was locked."
            else -> null
        }
        notice.visibility = if (message != null) VISIBLE else GONE
        // Cancel appears only while Connecting. Error and paused notices show text alone.
        cancel.visibility = if (connecting) VISIBLE else GONE
        if (noticeText.text != message) noticeText.text = message
        // A change in the connecting flag alone also forces a rebuild, because each Connect
        // button's enabled state and alpha are fixed when displayHosts creates it.
        if (lastBusy != connecting || shownHosts != state.discoveredHosts) {
            lastBusy = connecting
            shownHosts = state.discoveredHosts.toList()
            // While connecting, the three entry actions are disabled and dimmed to 0.55 alpha;
            // they return to full opacity once the state leaves Connecting.
            listOf(usbAction, scan, manual).forEach {
                it.isEnabled = !connecting
                it.alpha = if (connecting) 0.55f else 1f
            }
            displayHosts(state.discoveredHosts, connecting)
        }
    }

    /**
     * Rebuilds the whole list each time rather than diffing rows. For three hosts, count reads "3
     * Found" and pcs gets three rows.
     */
    private fun displayHosts(hosts: List<DiscoveredPc>, connecting: Boolean) {
        count.text = "${hosts.size} Found"
        pcs.removeAllViews()
        // With no hosts, a single placeholder card replaces the rows, and count reads "0 Found".
        if (hosts.isEmpty()) {
            val empty = ui.text("Open Good Old Cam on a PC connected to the same Wi-Fi.", 13f, MobileUi.Muted)
            pad(empty, 14, 16, 14, 16)
            empty.background = ui.bg(MobileUi.Panel, 12, MobileUi.Line)
            pcs.addView(empty)
        }
        hosts.forEach { pc ->
            pcs.addView(row().apply {
                pad(this, 12, 10, 12, 10)
                background = ui.bg(MobileUi.Panel, 12, MobileUi.Line)
                addView(iconTile("wifi", MobileUi.Cyan, 40, 20, MobileUi.Raised, 8, MobileUi.Line), space(40, 40))
                addView(column().apply {
                    listOf(
                        ui.text(pc.name, 13f, MobileUi.Ink, true),
                        ui.text(pc.ip, 11f, MobileUi.Muted, mono = true),
                    ).forEach { item ->
                        item.isSingleLine = true
                        item.ellipsize = TextUtils.TruncateAt.END
                        addView(item)
                    }
                }, weighted(12))
                // Each button's lambda captures its own pc, so a tap connects to the row that
                // holds it.
                val connect = ui.button("Connect", { onConnect(pc) })
                connect.apply {
                    setTextColor(0xFFE3F3FF.toInt())
                    background = ui.bg(0xFF004C69.toInt(), 24)
                    contentDescription = "Connect to ${pc.name}"
                    isEnabled = !connecting
                    alpha = if (connecting) 0.55f else 1f
                    pad(this, 12, 0, 12, 0)
                }
                addView(connect, space(-2, 44).apply { leftMargin = dp(8) })
            }, space(-1, -2).apply { bottomMargin = dp(8) })
        }
    }

    /**
     * Builds an icon-and-label row that acts as a single button. The label is also its content
     * description, and the row is marked important for accessibility, so a screen reader announces
     * it as one control. primary switches between filled and outlined colors.
     */
    private fun action(label: String, icon: String, primary: Boolean, click: () -> Unit): LinearLayout = row().apply {
        background = ui.bg(if (primary) MobileUi.Cyan else MobileUi.Raised, 32, if (primary) null else MobileUi.Line)
        gravity = Gravity.CENTER
        addView(ui.icon(icon, 18, if (primary) MobileUi.Deep else MobileUi.Cyan), space(18, 18))
        addView(ui.text(label, 13f, if (primary) MobileUi.Deep else MobileUi.Ink, true), space(-2, -2).apply { leftMargin = dp(8) })
        contentDescription = label
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
        setOnClickListener { click() }
    }

    /**
     * Only the minimum width is set here. The height comes from the layout params the caller
     * passes, usually space(size, size).
     */
    private fun iconTile(icon: String, color: Int, size: Int, iconSize: Int, fill: Int, radius: Int, stroke: Int): FrameLayout = FrameLayout(context).apply {
        minimumWidth = dp(size)
        background = ui.bg(fill, radius, stroke)
        addView(ui.icon(icon, iconSize, color), FrameLayout.LayoutParams(dp(iconSize), dp(iconSize), Gravity.CENTER))
    }

    private fun dp(value: Int) = ui.dp(value)
    private fun pad(view: View, left: Int, top: Int, right: Int, bottom: Int) = view.setPadding(dp(left), dp(top), dp(right), dp(bottom))
    /**
     * Negative values pass through unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2), and
     * non-negative values are treated as dp. For example, space(-1, 48) gives full width and a
     * height of 48dp.
     */
    private fun space(width: Int, height: Int) = LayoutParams(if (width < 0) width else dp(width), if (height < 0) height else dp(height))
    /**
     * A width of 0 with weight 1 makes the view take the remaining width of a horizontal row, and
     * left is its start margin in dp.
     */
    private fun weighted(left: Int) = LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(left) }
    private fun row() = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun column() = LinearLayout(context).apply { orientation = VERTICAL }
}
