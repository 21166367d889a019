/*
 * Steps ThermalGuard through a fixed sequence of inputs to check when it becomes hot and when it
 * cools. It then checks how a hot guard lowers a Profile. ScreenPolicy is run through screen-off
 * and screen-on events to check when capture pauses and the time window that starts at screen-off.
 */
package app.belvito.camera.rules

import app.belvito.camera.camera.ScreenPolicy
import app.belvito.camera.camera.ThermalGuard
import app.belvito.camera.protocol.Profile
import org.junit.Assert.*
import org.junit.Test

class ThermalScreenTest {
    @Test fun thermalGuardHysteresisAndApply() {
        val guard = ThermalGuard()
        // (enabled, status, tenths of a degree) -> hot
        val steps = listOf(
            Triple(true, 1, 430) to false, Triple(true, 1, 431) to true, Triple(true, 1, 400) to true,
            Triple(true, 2, 300) to true, Triple(true, 1, 399) to false, Triple(true, 1, 420) to false,
            Triple(true, 2, 0) to true, Triple(true, 0, 420) to true, Triple(false, 5, 500) to false,
            Triple(true, 1, 420) to false, Triple(true, 3, 0) to true, Triple(true, 0, 0) to false,
        )
        // The steps fit a band with memory: a reading above 430 or status 2 or 3 makes the guard
        // hot, and a reading below 400 with status under 2 cools it. Anything in between keeps the
        // last state, and disabling clears it. After every update, the returned value and the hot
        // field must agree.
        for ((input, hot) in steps) {
            assertEquals("$input", hot, guard.update(input.first, input.second, input.third))
            assertEquals(hot, guard.hot)
        }
        val p = Profile(1920, 1080, 30, 7000)
        // When not hot, apply returns the very same instance.
        assertSame(p, guard.apply(p))
        guard.update(true, 2, 0)
        // When hot, fps and bitrate are halved: 30 becomes 15 and 7000 becomes 3500.
        assertEquals(Profile(1920, 1080, 15, 3500), guard.apply(p))
        // A profile already at 10 fps and 1 kbps comes back unchanged, while 3 kbps halves to 1,
        // so both halvings have lower bounds.
        assertEquals(Profile(1280, 720, 10, 1), guard.apply(Profile(1280, 720, 10, 1)))
        assertEquals(1, guard.apply(p.copy(bitrateKbps = 3)).bitrateKbps)
    }

    @Test fun screenPolicy() {
        val policy = ScreenPolicy()
        assertFalse(policy.oemLockout(0, true))
        // Screen-off without permission to run locked and without an overlay returns true, meaning
        // a pause; an overlay avoids it.
        assertTrue(policy.screenOff(1000, allow = false, overlay = false))
        assertFalse(policy.screenOff(1000, allow = false, overlay = true))
        // Allowed to run locked: no pause, but the lockout window still starts at screen-off.
        assertFalse(policy.screenOff(1000, allow = true, overlay = false))
        // The window runs from the screen-off at 1000 to 4000 inclusive, which is 3000 ms.
        val window = listOf(999L, 1000L, 2500L, 4000L, 4001L).map { policy.oemLockout(it, true) }
        assertEquals(listOf(false, true, true, true, false), window)
        // Passing false for the second argument reports no lockout even inside the window.
        assertFalse(policy.oemLockout(2000, false))
        policy.screenOn()
        // screenOn ends the window.
        assertFalse(policy.oemLockout(2000, true))
        policy.screenOff(10_000, allow = true, overlay = true)
        // A screen-off with both allow and overlay still opens a new window; 12000 is 2000 ms into
        // it.
        assertTrue(policy.oemLockout(12_000, true))
    }
}
