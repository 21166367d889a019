package app.belvito.camera.camera

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sign

/**
 * Digital zoom range a lens accepts. A range with a non-positive [min], a non-finite [max]
 * or [max] not above [min] is not adjustable; clamping and ratios then return [min].
 */
data class ZoomRange(val min: Float = 1f, val max: Float = 1f) {
    /**
     * Requiring min > 0 keeps the division and logarithm of max/min in ratio() and progress()
     * defined.
     */
    val adjustable: Boolean get() = min > 0f && max.isFinite() && max > min

    /** Clamp a ratio into the range ([min] when not adjustable or [z] is not finite). */
    fun clamp(z: Float): Float = if (adjustable && z.isFinite()) z.coerceIn(min, max) else min

    /** Geometric progress in [0,1] to a ratio (0.5 maps to the geometric mean, so a 1-5x
        range spends half of a dial on 1x-2.24x). */
    fun ratio(t: Float): Float {
        if (!adjustable || !t.isFinite()) return min
        // Example: for a 1-5 range, t = 0.5 gives 1 * 5^0.5 ≈ 2.236. The outer clamp absorbs
        // rounding at the ends.
        return clamp((min * (max.toDouble() / min).pow(t.coerceIn(0f, 1f).toDouble())).toFloat())
    }

    /** Inverse of [ratio]: where a ratio sits on the progress axis. */
    fun progress(z: Float): Float {
        if (!adjustable) return 0f
        // Returning 0 first avoids dividing by ln(max/min), which is 0 or undefined for such
        // ranges.
        return (ln(clamp(z).toDouble() / min) / ln(max.toDouble() / min)).toFloat()
    }

    /** Ratio with a unity dead zone applied: values within 3 % of 1.0x read as exactly
        1.0x when the range contains 1.0x. */
    fun snap(z: Float): Float {
        val c = clamp(z)
        // This snaps only when 1.0 lies in the range, so the result stays inside it. For example,
        // 1.02 gives 1.0 and 1.04 stays.
        return if (max >= 1f && min <= 1f && abs(c - 1f) <= 0.030001f) 1f else c
    }

    /** Toolbar +/- step - 0.1x steps below 3x, 0.5x from 3x on - with unity snapping. */
    fun step(z: Float, direction: Int): Float =
        snap(z + direction.sign * (if (z < 3f) 0.1f else 0.5f))

    /**
     * Preset ratios inside this range: [min] when it is below 1x, the standard
     * 0.5x/1x/2x/3x/5x steps and [max], without duplicates.
     */
    val presets: List<Float>
        get() = (listOfNotNull(min.takeIf { it < 1f }) + listOf(0.5f, 1f, 2f, 3f, 5f, max))
            .filter { it in min..max }
            .distinct()
}
