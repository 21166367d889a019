/*
 * Describes stream size, frame rate and bitrate, rejecting bad values when built.
 */
package app.belvito.camera.protocol

data class Profile(
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val bitrateKbps: Int = 7000,
) {
    init {
        // Both sides must be even and within 2..8192, so a width of 1921 throws
        // IllegalArgumentException.
        require(width in 2..8192 && height in 2..8192 && width % 2 == 0 && height % 2 == 0)
        require(fps in 1..240 && bitrateKbps in 1..500000)
    }
}
