package app.belvito.camera.diagnostics

/** The app-wide event log. A level set by SET_LOG_LEVEL applies to every tag; null returns to the default. */
object PCamLog {
    private val defaultLevel = Level.INFO
    @Volatile private var override: Level? = null
    @Volatile private var attached = false

    val events = EventLog(LogOutput.Android)

    /** Sets the log up once; later calls do nothing. */
    @Synchronized fun attach() {
        if (attached) return
        attached = true
        refresh()
    }

    fun level(value: Level?) {
        override = value
        refresh()
    }

    /** Re-applies the effective level. */
    fun refresh() = events.level(override ?: defaultLevel)

    fun isVerboseTraceEnabled(tag: Tag) = events.enabled(tag, Level.VERBOSE)
}
