package app.belvito.camera.diagnostics

import java.util.concurrent.CopyOnWriteArraySet

/** Keeps remembered secrets, such as pairing tokens, out of every log line and dump. */
object Redact {
    private val secrets = CopyOnWriteArraySet<String>()

    fun remember(secret: String) {
        if (secret.isNotEmpty()) secrets += secret
    }

    fun text(s: String): String = secrets.fold(s) { text, secret -> text.replace(secret, "<redacted>") }
}
