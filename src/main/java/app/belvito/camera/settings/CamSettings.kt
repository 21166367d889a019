/*
 * Holds the camera's user settings as an immutable value with defaults, together with rotation
 * arithmetic and validation of the friendly name.
 */
package app.belvito.camera.settings

data class CamSettings(
    val friendlyName: String = "Android camera",
    val preferredLensIndex: Int = 0,
    val defaultMaxWidth: Int = 3840,
    val defaultMaxHeight: Int = 2160,
    val defaultMaxFps: Int = 60,
    val allowStreamingWhenLocked: Boolean = false,
    val autoBlackoutDelaySec: Int = 15,
    val thermalGuardEnabled: Boolean = true,
    val autoSwitchToUsb: Boolean = true,
    val dimOnUsb: Boolean = true,
    val rotationQuarterTurns: Int = 0,
) {
    val rotationDegrees get() = rotationQuarterTurns * 90
    fun rotatedClockwise() = copy(rotationQuarterTurns = (rotationQuarterTurns + 1) % 4)
    /**
     * Example: one quarter turn on a sensor at 270 degrees gives (90 + 270) % 360 = 0.
     */
    fun frameRotation(sensorDegrees: Int) = (rotationDegrees + sensorDegrees) % 360

    companion object {
        fun isValidName(name: String): Boolean {
            // The name must be non-blank, contain no NUL character and encode to fewer than 64
            // UTF-8 bytes, so multibyte characters use up more of the limit.
            return name.isNotBlank() && '\u0000' !in name &&
                   name.toByteArray(Charsets.UTF_8).size < 64
        }
    }
}
