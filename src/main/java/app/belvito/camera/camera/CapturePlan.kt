package app.belvito.camera.camera

import app.belvito.camera.protocol.Profile

/**
 * Builds the ordered list of encoder setups to try for one request. Construction throws when no
 * mode fits the target, because choose does. Otherwise the first attempt is always added, so
 * current is valid from the start.
 */
internal class CapturePlan(modes: List<Mode>, private val target: Profile, val requestedSize: CaptureSize?, supportsTuning: Boolean) {
    private val attempts = buildList<EncoderAttempt> {
        fun addAttempt(mode: Mode, fps: Int, tuned: Boolean = false) {
            // The frame rate is capped at the mode's maximum, so two requests can collapse into
            // the same attempt.
            val attempt = EncoderAttempt(mode, minOf(mode.fpsMax, fps), tuned)
            // Duplicates are dropped by sameSetup, so a tuned and an untuned copy of one setup
            // both stay.
            if (none { it.sameSetup(attempt) }) add(attempt)
        }

        fun addTier(pool: List<Mode>, width: Int, height: Int, fps: Int) {
            // A tier never asks for more than the target frame rate.
            val adaptiveFps = minOf(target.fps, fps)
            val tier = pool
                .filter { it.width <= width && it.height <= height && it.fpsMin <= adaptiveFps }
                .sortedWith(modePreference(adaptiveFps, requestedSize))
                .distinctBy { it.encoder to it.mime }
            val preferred = tier.firstOrNull() ?: return
            addAttempt(preferred, adaptiveFps)
            // The runner-up of the same codec, which uses a different encoder after distinctBy.
            tier.drop(1).firstOrNull { it.mime == preferred.mime }?.let { addAttempt(it, adaptiveFps) }
            // Also offer the best mode of a different codec family.
            tier.firstOrNull { it.mime != preferred.mime }?.let { addAttempt(it, adaptiveFps) }
        }

        val selected = choose(modes, target, requestedSize)
        // Only the selected hardware setup is tried with tuning.
        addAttempt(selected.mode, selected.profile.fps, supportsTuning && !selected.mode.software)
        // The selected setup is then tried again without tuning.
        addAttempt(selected.mode, selected.profile.fps)

        val usable = modes.filter { !it.software && it.width <= target.width && it.height <= target.height }
        // Try the exact profile first, then the nearest practical resolution at full and lower frame rates.
        val width = selected.profile.width
        val height = selected.profile.height
        addTier(usable, width, height, target.fps)
        addTier(usable, width, height, 30)
        addTier(usable, minOf(width, 1920), minOf(height, 1080), 30)
        addTier(usable, minOf(width, 1280), minOf(height, 720), 30)
        addTier(usable, width, height, 15)
        addTier(usable, minOf(width, 854), minOf(height, 480), 30)
        addTier(usable, minOf(width, 1280), minOf(height, 720), 15)
        addTier(usable, minOf(width, 854), minOf(height, 480), 15)

        // The smallest usable hardware mode, at 15 fps or its minimum frame rate if that is higher.
        val lowPowerRecovery = usable
            .filter { it.fpsMin <= target.fps }
            .minWithOrNull(compareBy({ it.width * it.height }, { it.fpsMin }))
        lowPowerRecovery?.let {
            // The tier is bounded by this mode's size. Its frame rate is still capped at the
            // target's.
            addTier(usable, it.width, it.height, maxOf(15, it.fpsMin))
        }

        val software = modes.filter { it.software && it.width <= target.width && it.height <= target.height }
        addTier(software, 1280, 720, 30)
        addTier(software, 854, 480, 30)
        addTier(software, 1280, 720, 15)
        addTier(software, 854, 480, 15)

        val compatible = (usable + software)
            .filter { it.fpsMin <= target.fps }
            .sortedWith(modePreference(target.fps, requestedSize))

        // Finally up to eight more attempts: first any encoder and codec not yet tried, then every compatible mode.
        val exhaustiveLimit = size + 8
        compatible.distinctBy { it.encoder to it.mime }.forEach { mode -> if (size < exhaustiveLimit && none { it.mode.encoder == mode.encoder && it.mode.mime == mode.mime }) addAttempt(mode, target.fps) }
        compatible.forEach { mode ->
            if (size < exhaustiveLimit) {
                addAttempt(mode, target.fps)
                // Also try the lowest frame rate the mode accepts.
                if (size < exhaustiveLimit) addAttempt(mode, mode.fpsMin)
            }
        }
    }

    var index = 0
        private set
    val count get() = attempts.size
    val current get() = attempts[index]
    val description get() = current.let { "encoder=${it.mode.encoder} mime=${it.mode.mime} software=${it.mode.software} tuned=${it.tuned} attempt=${index + 1}/$count" }

    /**
     * True when this plan was built for the same profile and requested size, so it can be reused.
     */
    fun matches(profile: Profile, selectedSize: CaptureSize?) = requestedSize == selectedSize && target.width == profile.width && target.height == profile.height && target.fps == profile.fps

    fun choice(bitrateKbps: Int): Choice {
        val attempt = current
        val bounds = attempt.mode
        // Software attempts and attempts below the first one's pixel rate scale the bitrate down
        // with their pixel rate, but not below 128 kbps.
        val fallbackBitrate = if (!bounds.software && attempt.pixelRate >= attempts.first().pixelRate) bitrateKbps else minOf(bitrateKbps, maxOf(128L, attempt.pixelRate * 3_500 / 27_648_000L).toInt())
        return Choice(bounds, Profile(bounds.width, bounds.height, attempt.fps, fallbackBitrate.coerceIn(bounds.minBitrate, bounds.maxBitrate)))
    }

    fun advance(): Boolean {
        // The index stays on the last attempt once the list is used up.
        if (index == attempts.lastIndex) return false
        index++
        return true
    }
}
