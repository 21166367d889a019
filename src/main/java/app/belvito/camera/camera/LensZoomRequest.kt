package app.belvito.camera.camera

/** Epoch ordering for asynchronous camera zoom callbacks. A confirmation only counts when it
 * matches the current session, the requested ratio and the request sequence.
 */
class LensZoomRequest {
    var confirmed: Float? = null
        private set
    var sequence = 0
        private set
    var session = 0L
        private set
    var ratio = 1f
        private set

    /**
     * Bumping the session makes confirm() reject callbacks still in flight from an earlier
     * session.
     */
    fun beginSession() {
        session++
        confirmed = null
    }

    fun set(ratio: Float, sequence: Int) {
        // Re-sending the same ratio and sequence keeps the confirmed value. Any change drops it
        // until a matching confirm.
        if (this.ratio != ratio || this.sequence != sequence) confirmed = null
        this.ratio = ratio
        this.sequence = sequence
    }

    fun confirm(session: Long, ratio: Float, sequence: Int, measured: Float): Boolean {
        if (this.session != session || this.ratio != ratio || this.sequence != sequence) return false
        confirmed = measured
        return true
    }

    /** Confirmed HAL value when available, optimistic request otherwise. */
    val current: Float
        get() = confirmed ?: ratio
}
