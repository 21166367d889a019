package app.belvito.camera.camera

/**
 * Remembers when the screen went off so a short lockout window right after it can be
 * detected.
 */
class ScreenPolicy {
    private var screenOffAt: Long? = null

    /** True when neither [allow] nor [overlay] is set. */
    fun screenOff(nowMs: Long, allow: Boolean, overlay: Boolean): Boolean {
        // The off time is recorded even when this returns false, so oemLockout still measures from
        // it.
        screenOffAt = nowMs
        return !allow && !overlay
    }

    fun screenOn() {
        screenOffAt = null
    }

    /** True within the first 3 seconds after screen-off, when [allow] is set. */
    fun oemLockout(nowMs: Long, allow: Boolean): Boolean {
        if (!allow) return false
        val off = screenOffAt ?: return false
        val elapsed = nowMs - off
        // Exactly 3000 ms still counts. A negative elapsed does not.
        return elapsed in 0..LOCKOUT_MS
    }

    companion object {
        private const val LOCKOUT_MS = 3_000L
    }
}
