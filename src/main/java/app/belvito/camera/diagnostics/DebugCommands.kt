/*
 * Registers a broadcast receiver only when debug is true, passing each recognized debug action to
 * the callback as its bare name. The returned AutoCloseable unregisters the receiver, and null
 * means nothing was registered.
 */
package app.belvito.camera.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object DebugCommands {
    internal val names = listOf("DUMP_STATE", "SET_LOG_LEVEL", "FORCE_KEYFRAME", "SIMULATE_THERMAL")
    private const val prefix = "app.belvito.camera.DEBUG_"

    fun register(context: Context, debug: Boolean, action: (String, Intent) -> Unit): AutoCloseable? {
        if (!debug) return null
        val filter = IntentFilter().apply { names.forEach { addAction(prefix + it) } }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // An action is dropped when it is null or its suffix is not in names. For example,
                // prefix plus DUMP_STATE calls action("DUMP_STATE", intent).
                intent.action?.removePrefix(prefix)?.takeIf { it in names }?.let { action(it, intent) }
            }
        }
        // API 33 and later require an explicit export flag. Both branches require senders to hold
        // DUMP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, android.Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter, android.Manifest.permission.DUMP, null)
        }
        return AutoCloseable { context.unregisterReceiver(receiver) }
    }
}
