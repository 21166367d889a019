/*
 * Tests SettingsStore persistence in Robolectric shared preferences, and the rules CamSettings
 * applies by itself. SettingsStoreTest shows that settings round-trip and that an invalid write
 * throws and stores nothing. It also shows that a stored rotation outside 0..3 reads as 0, and
 * that the generated UUID lasts until the preferences are cleared. CamSettingsTest needs no
 * Android runtime; it checks name validity by UTF-8 byte count, clockwise rotation and the
 * combined frame rotation.
 */
package app.belvito.camera.rules

import android.content.Context
import android.os.Build
import app.belvito.camera.settings.CamSettings
import app.belvito.camera.settings.SettingsStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Opens the same "camera" preferences file that the store writes its uuid key to, so tests can
     * read or overwrite raw values.
     */
    private val prefs get() = context.getSharedPreferences("camera", Context.MODE_PRIVATE)

    @Test fun writeReadAndRejections() {
        val store = SettingsStore(context)
        // With nothing stored, read returns the defaults, with the friendly name taken from
        // Build.MODEL.
        assertEquals(CamSettings(friendlyName = Build.MODEL), store.read())
        val custom = CamSettings("Desk phone ✓", 2, 1280, 720, 24, true, 0, false, false, false, 3)
        store.write(custom)
        // A second store instance reads the values back, so they come from preferences and not
        // from the first instance.
        assertEquals(custom, SettingsStore(context).read())
        // Each copy breaks one rule: a blank or 64-byte name, a rotation of 4 or -1, a negative
        // lens index, a width of 1281 or 8194, a zero height or fps, 241 fps or a negative
        // blackout delay.
        listOf(
            custom.copy(friendlyName = " "), custom.copy(friendlyName = "é".repeat(32)), custom.copy(rotationQuarterTurns = 4),
            custom.copy(rotationQuarterTurns = -1), custom.copy(preferredLensIndex = -1), custom.copy(defaultMaxWidth = 1281),
            custom.copy(defaultMaxWidth = 8194), custom.copy(defaultMaxHeight = 0), custom.copy(defaultMaxFps = 0),
            custom.copy(defaultMaxFps = 241), custom.copy(autoBlackoutDelaySec = -1),
        ).forEach { bad ->
            rejects("$bad") { store.write(bad.copy(allowStreamingWhenLocked = false, dimOnUsb = true)) }
            // The two toggles changed along with each bad value are not saved either, so a
            // rejected write changes no field.
            assertEquals(custom, store.read())
        }
        // A width of 8192, height of 2 and 240 fps are accepted at the edges of their ranges.
        store.write(custom.copy(defaultMaxWidth = 8192, defaultMaxHeight = 2, defaultMaxFps = 240, rotationQuarterTurns = 0))
        assertEquals(8192, store.read().defaultMaxWidth)
        // A stored rotation outside 0..3 reads as 0.
        for ((stored, read) in listOf(7 to 0, -1 to 0, 3 to 3)) {
            // commit writes synchronously, so the read that follows sees the raw value.
            prefs.edit().putInt("rotationQuarterTurns", stored).commit()
            assertEquals(read, store.read().rotationQuarterTurns)
        }
    }

    @Test fun uuidIsStable() {
        // The UUID is created on first access and must parse as a standard UUID string.
        val first = SettingsStore(context).uuid
        UUID.fromString(first)
        assertEquals(first, SettingsStore(context).uuid)
        assertEquals(first, prefs.getString("uuid", null))
        prefs.edit().clear().commit()
        // After the preferences are cleared, the next store generates a different UUID.
        assertNotEquals(first, SettingsStore(context).uuid)
    }
}

class CamSettingsTest {
    @Test fun nameRotationRules() {
        // At most 63 UTF-8 bytes (so the Hello field keeps its NUL), not blank, no NUL.
        val valid = listOf("a".repeat(63), "é".repeat(31), "€".repeat(21), "x")
        val invalid = listOf("", "   ", "\t\n", "a".repeat(64), "é".repeat(32), "€".repeat(22), "a\u0000b")
        valid.forEach { assertTrue(it, CamSettings.isValidName(it)) }
        invalid.forEach { assertFalse(it, CamSettings.isValidName(it)) }
        // rotatedClockwise steps 0, 1, 2, 3 and then wraps back to 0.
        val turns = generateSequence(CamSettings()) { it.rotatedClockwise() }.take(6).map { it.rotationQuarterTurns }.toList()
        assertEquals(listOf(0, 1, 2, 3, 0, 1), turns)
        // Each pair is the user's quarter turns and the sensor angle. All six results fit (sensor
        // + 90 × quarter turns) mod 360; for example 3 turns on a 270 sensor gives 540, which
        // becomes 180.
        val frame = listOf(1 to 270, 3 to 90, 2 to 90, 0 to 0, 3 to 270, 0 to 180)
            .map { (q, sensor) -> CamSettings(rotationQuarterTurns = q).frameRotation(sensor) }
        assertEquals(listOf(0, 0, 270, 0, 180, 180), frame)
    }
}
