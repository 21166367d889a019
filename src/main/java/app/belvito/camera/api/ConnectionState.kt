package app.belvito.camera.api

/** Lifecycle states of the camera connection. */
enum class ConnectionState {
    /**
     * After ended(preserveStatus = false), the state is always Disconnected.
     */
    Disconnected, Connecting, Live, PausedByLock, Error,
}
