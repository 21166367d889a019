/*
 * Builds the app's views and drawables in code from one shared palette, with every size given in
 * dp and turned into pixels by `dp`. `text` makes a styled TextView, and `bg` makes a rounded fill
 * with an optional one-dp border. `button` is built from both of those inside a ripple. `icon`
 * maps a short name to a vector drawable and tints it to any palette color.
 */
package app.belvito.camera.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import app.belvito.camera.R
import kotlin.math.roundToInt

internal class MobileUi(val context: Context) {
    /**
     * Scales by screen density and rounds to the nearest pixel, so 16 at density 2.625 gives 42.
     */
    fun dp(value: Number): Int = (value.toFloat() * context.resources.displayMetrics.density).roundToInt()
    fun text(value: String, size: Float = 14f, color: Int = Ink, bold: Boolean = false, mono: Boolean = false, wrap: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            typeface = Typeface.create(if (mono) "monospace" else "sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            // Drops the font's extra top and bottom padding, so text sits centered in fixed-height
            // rows.
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            // Wrapping text breaks onto further lines at the view's width instead of running past it.
            if (wrap) { isSingleLine = false; setHorizontallyScrolling(false) }
        }

    /**
     * The radius is in dp, and the stroke is a border color whose width is always 1dp.
     */
    fun bg(color: Int, radius: Int = 8, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    fun button(label: String, onClick: () -> Unit, primary: Boolean = false): TextView =
        text(label, 14f, if (primary) Deep else Ink, true).apply {
            gravity = Gravity.CENTER
            // 48dp is the smallest touch height any button gets, even with short labels.
            minHeight = dp(48)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = RippleDrawable(
                ColorStateList.valueOf(0x307ACFFF), bg(if (primary) Cyan else Raised, 30), null)
            isFocusable = true
            setOnClickListener { onClick() }
        }

    fun icon(name: String, size: Int = 20, color: Int = Cyan): android.view.View =
        ImageView(context).apply {
            // Hyphens are treated as underscores, so "eye-off" and "eye_off" give the same
            // drawable; an unlisted name throws IllegalStateException when the view is built.
            setImageResource(
                when (name.replace('-', '_')) {
                    "eye" -> R.drawable.ui_eye
                    "eye_off" -> R.drawable.ui_eye_off
                    "usb" -> R.drawable.ui_usb
                    "video" -> R.drawable.ui_video
                    "qr" -> R.drawable.ui_qr
                    "wifi" -> R.drawable.ui_wifi
                    "flashlight" -> R.drawable.ui_flashlight
                    "moon" -> R.drawable.ui_moon
                    "mic_off" -> R.drawable.ui_mic_off
                    "shield" -> R.drawable.ui_shield
                    "bolt" -> R.drawable.ui_bolt
                    "settings" -> R.drawable.ui_settings
                    "monitor" -> R.drawable.ui_monitor
                    "scan" -> R.drawable.ui_scan
                    "stop" -> R.drawable.ui_stop
                    "back" -> R.drawable.ui_back
                    "chevron" -> R.drawable.ui_chevron
                    "goodoldcam" -> R.drawable.ui_good_old_cam
                    else -> error("Unknown Good Old Cam icon: $name")
                },
            )
            // Tinting with a color filter lets one drawable serve any palette color.
            setColorFilter(color)
            // Square dp params for callers that add the view without their own; passing params to
            // addView replaces these.
            layoutParams = android.view.ViewGroup.LayoutParams(dp(size), dp(size))
            minimumHeight = dp(size); minimumWidth = dp(size)
            // Icons are hidden from accessibility; the rows around them carry the spoken
            // description.
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

    /**
     * Hex literals with the top bit set are Long in Kotlin, so each color is cast to an ARGB Int.
     */
    companion object {
        const val Ink = 0xFFF1F5F9.toInt(); const val Muted = 0xFF94A3B8.toInt()
        const val Cyan = 0xFF38BDF8.toInt(); const val Deep = 0xFF041E2B.toInt()
        const val Panel = 0xFF171A23.toInt(); const val Card = 0xFF12151C.toInt()
        const val Canvas = 0xFF0E1015.toInt(); const val Raised = 0xFF1E222E.toInt()
        const val Line = 0xFF262B38.toInt(); const val Red = 0xFFEF4444.toInt()
        const val Amber = 0xFFF59E0B.toInt(); const val Green = 0xFF22C55E.toInt()
    }
}
