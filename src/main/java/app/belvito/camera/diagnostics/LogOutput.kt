package app.belvito.camera.diagnostics

import android.util.Log

/** Where EventLog writes each line. */
fun interface LogOutput {
    fun write(tag: Tag, level: Level, message: String)

    /** The app's own output: android.util.Log, under "GoodOldCam/<tag>". */
    object Android : LogOutput {
        override fun write(tag: Tag, level: Level, message: String) {
            Log.println(level.priority, "GoodOldCam/${tag.name}", message)
        }
    }
}
