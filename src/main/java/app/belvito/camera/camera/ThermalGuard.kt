package app.belvito.camera.camera

import app.belvito.camera.protocol.Profile

/** Thermal guard with hysteresis. Engage when enabled and the thermal status is 2 or higher
 * or the temperature exceeds 43.0 C; release only when the status is below 2 and the
 * temperature is below 40.0 C. The rung cuts fps to at most 15 and bitrate in half. */
class ThermalGuard {
    var hot = false
        private set

    fun update(enabled: Boolean, status: Int, tempDeciC: Int): Boolean {
        val severe = status >= 2 || tempDeciC > 430
        val clear = status < 2 && tempDeciC < 400
        // Between the thresholds (e.g. status 1 at 41.0 C), hot keeps its previous value.
        // Disabling clears it at once.
        hot = enabled && if (hot) !clear else severe
        return hot
    }

    /**
     * The floor of 1 stops 1 kbps from halving to 0.
     */
    fun apply(profile: Profile): Profile =
        if (!hot) profile
        else profile.copy(fps = minOf(15, profile.fps), bitrateKbps = maxOf(1, profile.bitrateKbps / 2))
}
