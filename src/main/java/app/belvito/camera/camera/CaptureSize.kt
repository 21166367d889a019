package app.belvito.camera.camera

/** Pure data: one concrete capture size a lens offers, as the resolution picker lists it. */
data class CaptureSize(val width: Int, val height: Int) {
    /** The size's usual name where it has one ("4K", "1080p"), otherwise "1920×1080". */
    val label: String
        get() = when {
            // Named like the settings' quality presets, so one size reads the same on both pages.
            width == 3840 && height == 2160 -> "4K"
            width == 2560 && height == 1440 || width == 1920 && height == 1080 ||
                width == 1280 && height == 720 || width == 854 && height == 480 -> "${height}p"
            else -> "$width×$height"
        }

    /** True for a mode of exactly this size, whatever its frame rate or encoder. */
    fun matches(mode: Mode): Boolean = mode.width == width && mode.height == height
}
