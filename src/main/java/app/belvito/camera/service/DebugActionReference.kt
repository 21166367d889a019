/*
 * Wraps a CamForegroundService as a two-argument function value, so callers expecting
 * Function2<String, Intent, Any?> reach its debugAction.
 */
package app.belvito.camera.service

import android.content.Intent

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DebugActionReference(
    receiver: Any,
) : FunctionReferenceImpl(2, receiver, CamForegroundService::class.java, "debugAction", "debugAction(Ljava/lang/String;Landroid/content/Intent;)V", 0),
    Function2<String, Intent, Any?> {
    /**
     * The receiver must be a CamForegroundService, or this cast throws ClassCastException.
     */
    override fun invoke(
        action: String,
        intent: Intent,
    ) {
        (this.receiver as CamForegroundService).debugAction(action, intent)
    }
}
