package app.belvito.camera.camera

/** Pure data: one selectable camera. No Android types here, so it is fully unit-testable
 * on the JVM. */
data class LensInfo(
    /** Index in the returned list. */
    val index: Int,
    /** Camera name shown in the picker, e.g. "Wide Angle 1.0x", "Ultra Wide 0.5x". */
    val name: String,
    val cameraId: String,
    val physicalId: String?,
    val rotation: Int,
    val hardwareLevel: Int,
    val modes: List<Mode>,
    /** Compact optic label (e.g. "1x", "0.5x"); defaults to the full [name]. */
    val shortLabel: String = name,
    val frontFacing: Boolean = false,
    val hasFlash: Boolean = false,
    val previewWidth: Int = 640,
    val previewHeight: Int = 480,
    /** Digital zoom range this lens accepts. */
    val zoomRange: ZoomRange = ZoomRange(1f, 1f),
    /** Optic magnification of this lens, 1 for plain lenses. */
    val baseMagnification: Float = 1f,
) {
    /** Distinct concrete sizes this lens offers, largest first. */
    val captureSizes: List<CaptureSize> = modes
        .map { CaptureSize(it.width, it.height) }
        .distinct()
        .sortedByDescending { it.width.toLong() * it.height }

    /** Picker row: lens name with the largest size on it, e.g. "Wide Angle 1.0x \u00b7 4624x3472". */
    val pickerLabel: String
        get() = listOfNotNull(name, captureSizes.firstOrNull()?.label).joinToString(" \u00b7 ")
}
