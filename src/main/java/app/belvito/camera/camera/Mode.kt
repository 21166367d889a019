package app.belvito.camera.camera

/** Pure data: one capture mode. */
data class Mode(
    val width: Int,
    val height: Int,
    val fpsMin: Int,
    val fpsMax: Int,
    val encoder: String,
    val minBitrate: Int = 1,
    val maxBitrate: Int = 500_000,
    val mime: String = "video/avc",
    val software: Boolean = false,
)
