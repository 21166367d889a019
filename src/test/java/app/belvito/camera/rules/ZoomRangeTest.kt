/*
 * Checks ZoomRange's arithmetic and the zoom values CamUiState derives from a lens's base
 * magnification. The slider mapping is geometric: ratio(t) moves from min to max by multiplying,
 * and progress reverses it. Snap, step and presets shape values for buttons and gestures.
 * CamUiState converts between lens zoom and the magnification shown to the user.
 */
package app.belvito.camera.rules

import app.belvito.camera.api.CamUiState
import app.belvito.camera.camera.LensInfo
import app.belvito.camera.camera.ZoomRange
import org.junit.Assert.*
import org.junit.Test
import kotlin.math.sqrt

/**
 * Sizes are compared first because zip stops at the shorter list and would let a truncated result
 * pass; each failure message prints the whole actual list.
 */
internal fun assertFloats(expected: List<Float>, actual: List<Float>, delta: Float = 1e-4f) {
    assertEquals("$actual", expected.size, actual.size)
    expected.zip(actual).forEach { (e, a) -> assertEquals("$actual", e, a, delta) }
}

class ZoomRangeTest {
    private val wide = ZoomRange(0.5f, 10f)

    @Test fun adjustableClampRatioProgress() {
        assertTrue(wide.adjustable)
        // A default range, a zero minimum, a reversed pair, and an infinite or NaN maximum each
        // count as not adjustable.
        for (r in listOf(ZoomRange(), ZoomRange(0f, 5f), ZoomRange(2f, 1f), ZoomRange(1f, Float.POSITIVE_INFINITY), ZoomRange(1f, Float.NaN))) {
            assertFalse("$r", r.adjustable)
            // Not adjustable: everything is min, and progress is 0.
            assertFloats(listOf(r.min, r.min, 0f), listOf(r.clamp(3f), r.ratio(0.7f), r.progress(3f)))
        }
        // Non-finite input clamps to min, even positive infinity, rather than to max.
        assertFloats(listOf(0.5f, 10f, 3f, 0.5f, 0.5f, 0.5f), listOf(wide.clamp(0.1f), wide.clamp(50f), wide.clamp(3f),
            wide.clamp(Float.NaN), wide.clamp(Float.POSITIVE_INFINITY), wide.clamp(Float.NEGATIVE_INFINITY)))
        val five = ZoomRange(1f, 5f)
        // The mapping is geometric. For 1..5, t=0.5 gives 1·5^0.5 = sqrt(5) ≈ 2.236, not the
        // midpoint 3. A t outside 0..1 is clamped, and NaN gives min.
        assertFloats(listOf(1f, sqrt(5f), 5f, 1f, 5f, 1f), listOf(five.ratio(0f), five.ratio(0.5f), five.ratio(1f),
            five.ratio(-2f), five.ratio(7f), five.ratio(Float.NaN)))
        // progress must undo ratio to within 1e-5 at every listed point.
        for (t in listOf(0f, 0.1f, 0.37f, 0.5f, 1f)) assertEquals(t, wide.progress(wide.ratio(t)), 1e-5f)
        assertFloats(listOf(0f, 1f, 0.5f), listOf(wide.progress(0.01f), wide.progress(99f), five.progress(sqrt(5f))))
    }

    /**
     * In step only the sign of the count matters: step(2, 7) gives 2.1 and step(2, -3) gives 1.9.
     * Results past the ends are clamped: 0.55 − 0.1 gives 0.5, and 9.8 + 0.5 gives 10. 0.95 + 0.1
     * = 1.05 lies outside the 3 % dead zone, so it stays 1.05.
     */
    @Test fun snapStepAndPresets() {
        // Dead zone of 3 % around 1x, only when 1x is in the range.
        assertFloats(listOf(1f, 1f, 1f, 1f, 1.04f, 0.96f, 2f), listOf(wide.snap(1.02f), wide.snap(0.98f), wide.snap(1.03f),
            wide.snap(0.97f), wide.snap(1.04f), wide.snap(0.96f), wide.snap(2f)))
        // With 1x outside the range there is no snapping. 1 is clamped up to 1.02, and 0.99 is
        // left alone rather than pulled to 1.
        assertFloats(listOf(1.02f, 0.99f), listOf(ZoomRange(1.02f, 4f).snap(1f), ZoomRange(0.5f, 0.99f).snap(0.99f)))
        // Steps: 0.1x below 3x, 0.5x from 3x on (both ways), snapping and clamping the result.
        assertFloats(
            listOf(1.1f, 3.05f, 3.5f, 2.5f, 1f, 1.05f, 0.5f, 10f, 2.1f, 1.9f),
            listOf(wide.step(1f, 1), wide.step(2.95f, 1), wide.step(3f, 1), wide.step(3f, -1), wide.step(1.1f, -1),
                wide.step(0.95f, 1), wide.step(0.55f, -1), wide.step(9.8f, 1), wide.step(2f, 7), wide.step(2f, -3)),
        )
        // In each case below the presets begin at min and end at max, with round stops between.
        // For 0.6..4 the 0.5 stop falls away and 0.6 leads. A single-point range has one preset.
        assertFloats(listOf(0.5f, 1f, 2f, 3f, 5f, 10f), wide.presets)
        assertFloats(listOf(0.6f, 1f, 2f, 3f, 4f), ZoomRange(0.6f, 4f).presets)
        assertFloats(listOf(0.3f, 0.5f, 0.8f), ZoomRange(0.3f, 0.8f).presets)
        assertFloats(listOf(2.5f), ZoomRange(2.5f, 2.5f).presets)
    }

    /**
     * Displayed zoom is lens zoom times the active lens's base magnification: 4 × 0.5 = 2, and the
     * lens range 1..10 shows as 0.5..5.
     */
    @Test fun displayedZoomCarriesBaseMagnification() {
        val lenses = listOf(lens(0, 0.5f), lens(1, 3.5f))
        val ultra = CamUiState(availableLenses = lenses, activeLensIndex = 0, minZoom = 1f, maxZoom = 10f, currentZoom = 4f)
        assertEquals(2f, ultra.displayedZoom, 1e-5f)
        assertFloats(listOf(0.5f, 5f), ultra.displayedZoomRange.let { listOf(it.min, it.max) })
        // Displayed magnifications convert back to lens zoom, clamped in lens space.
        assertFloats(listOf(4f, 10f, 1f), listOf(ultra.lensZoom(2f), ultra.lensZoom(50f), ultra.lensZoom(0.1f)))
        assertFloats(listOf(0.5f, 1f, 2f, 3f, 5f), ultra.zoomPresets)
        // The slider works in lens space, so its progress is that of 4 in 1..10, not of 2 in
        // 0.5..5.
        assertEquals(ZoomRange(1f, 10f).progress(4f), ultra.sliderProgress, 1e-6f)
        // Base magnification and displayed minimum are both offered, sorted, without duplicates.
        val tele = ultra.copy(activeLensIndex = 1, minZoom = 0.8f, maxZoom = 2f, currentZoom = 1f)
        // Base 3.5 with lens range 0.8..2 displays as 2.8..7. The presets mix that minimum, the
        // stops 3 and 5, the base 3.5 and the maximum 7, and 7 / 3.5 gives lens zoom 2.
        assertFloats(listOf(2.8f, 3f, 3.5f, 5f, 7f), tele.zoomPresets)
        assertEquals(2f, tele.lensZoom(7f), 1e-5f)
        // No lens at the index: base 1, displayed values equal lens values.
        val none = ultra.copy(activeLensIndex = 5, minZoom = 0.6f, maxZoom = 4f)
        assertFloats(listOf(0.6f, 4f), none.displayedZoomRange.let { listOf(it.min, it.max) })
        assertFloats(listOf(0.6f, 1f, 2f, 3f, 4f), none.zoomPresets)
        assertEquals(2f, none.lensZoom(2f), 0f)
        // A default state yields the single preset 1.
        assertFloats(listOf(1f), CamUiState().zoomPresets)
    }

    /**
     * Only the base magnification differs between the lenses built here; every other argument is
     * the same for each.
     */
    private fun lens(index: Int, base: Float) =
        LensInfo(index, "lens $index", "$index", null, 90, 1, emptyList(), baseMagnification = base)
}
