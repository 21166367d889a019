package app.belvito.camera.camera

/**
 * Tracks a user zoom drag. During the drag, values are dispatched at most about every 33 ms
 * (roughly 30 Hz); remote updates are ignored while dragging and for 250 ms after release so
 * they cannot fight the hand.
 */
class PhoneZoomGesture {
    var dragging = false
        private set

    private var guardUntil = 0L
    private var nextDispatch = 0L

    /** Returns true when a new value should be sent now. */
    fun edit(isDragging: Boolean, now: Long): Boolean {
        dragging = isDragging
        // A release starts the 250 ms guard. While dragging, acceptsRemote rejects on dragging
        // alone.
        guardUntil = if (isDragging) 0L else now + 250
        // Only drag updates are throttled, so the release value is always sent.
        if (isDragging && now < nextDispatch) return false
        nextDispatch = now + 33
        return true
    }

    /** Remote zoom snapshots must not fight a live user drag, but are accepted once the
     * post-release guard has passed. */
    fun acceptsRemote(now: Long): Boolean = !dragging && now >= guardUntil
}
