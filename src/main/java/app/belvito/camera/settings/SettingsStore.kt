/*
 * Persists CamSettings in a private SharedPreferences file named camera and owns a per-install
 * identifier. read maps each stored key back onto a CamSettings and uses defaults for missing
 * keys. write validates a value and then stores every field. The identifier is generated the first
 * time it is absent and written synchronously, so later instances read the same value.
 */
package app.belvito.camera.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class SettingsStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("camera", Context.MODE_PRIVATE)

    /**
     * commit blocks until the write finishes; if it fails, check throws IllegalStateException
     * instead of returning an identifier that was never stored.
     */
    val uuid: String = prefs.getString("uuid", null) ?: run {
        UUID.randomUUID().toString().also { check(prefs.edit().putString("uuid", it).commit()) {
            "Cannot persist device identity"
        }}
    }

    /**
     * The default name here is the device model, not the data class default; a stored rotation
     * outside 0..3 is read as 0.
     */
    fun read() = CamSettings(
        friendlyName             = prefs.getString("name", Build.MODEL) ?: "Android camera",
        preferredLensIndex       = prefs.getInt("lens", 0),
        defaultMaxWidth          = prefs.getInt("width", 3840),
        defaultMaxHeight         = prefs.getInt("height", 2160),
        defaultMaxFps            = prefs.getInt("fps", 60),
        allowStreamingWhenLocked = prefs.getBoolean("lock", false),
        autoBlackoutDelaySec     = prefs.getInt("blackout", 15),
        thermalGuardEnabled      = prefs.getBoolean("thermal", true),
        autoSwitchToUsb          = prefs.getBoolean("usb", true),
        dimOnUsb                 = prefs.getBoolean("dim", true),
        rotationQuarterTurns     = prefs.getInt("rotationQuarterTurns", 0)
                .takeIf { it in 0..3 } ?: 0,
    )

    fun write(value: CamSettings) {
        // Invalid values throw IllegalArgumentException before anything is written, so a rejected
        // write leaves the stored settings unchanged. Width and height must be even and within
        // 2..8192: 1920 passes, 1921 fails.
        require(CamSettings.isValidName(value.friendlyName) && value.rotationQuarterTurns in 0..3)
        require(
            value.preferredLensIndex >= 0 &&
            value.defaultMaxWidth in 2..8192 && value.defaultMaxHeight in 2..8192 &&
            value.defaultMaxWidth % 2 == 0 && value.defaultMaxHeight % 2 == 0 &&
            value.defaultMaxFps in 1..240 && value.autoBlackoutDelaySec >= 0
        )
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after write sees the new settings.
        prefs.edit()
            .putString("name", value.friendlyName).putInt("lens", value.preferredLensIndex)
            .putInt("width", value.defaultMaxWidth).putInt("height", value.defaultMaxHeight)
            .putInt("fps", value.defaultMaxFps).putBoolean("lock", value.allowStreamingWhenLocked)
            .putInt("blackout", value.autoBlackoutDelaySec).putBoolean("thermal", value.thermalGuardEnabled)
            .putBoolean("usb", value.autoSwitchToUsb).putBoolean("dim", value.dimOnUsb)
            .putInt("rotationQuarterTurns", value.rotationQuarterTurns).apply()
    }
}
