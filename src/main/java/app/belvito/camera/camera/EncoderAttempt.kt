package app.belvito.camera.camera

// One encoder setup to try: a mode at a given frame rate, optionally tuned.
internal data class EncoderAttempt(val mode: Mode, val fps: Int, val tuned: Boolean) {
    /**
     * Computed as a Long so the product cannot overflow Int.
     */
    val pixelRate get() = mode.width.toLong() * mode.height * fps
    /**
     * Bitrate is not compared, and neither is the software flag.
     */
    fun sameSetup(other: EncoderAttempt) = mode.encoder == other.mode.encoder &&
            mode.mime == other.mode.mime &&
            mode.width == other.mode.width &&
            mode.height == other.mode.height &&
            fps == other.fps &&
            tuned == other.tuned
}
