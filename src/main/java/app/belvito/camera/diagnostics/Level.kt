package app.belvito.camera.diagnostics

/** Log levels, ordered by priority as android.util.Log numbers them. */
enum class Level(val priority: Int) {
    VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6)
}
