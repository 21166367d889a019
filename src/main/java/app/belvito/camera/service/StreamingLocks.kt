/*
 * Keeps the CPU awake, and optionally the Wi-Fi radio active, while a stream runs. The caller
 * invokes streaming repeatedly during a session. Each call makes sure a partial wake lock is held
 * and re-arms its timeout when it is close to expiry. It also takes or drops a Wi-Fi lock
 * according to the wireless flag. Neither lock is reference-counted, so repeated acquisitions need
 * no matching releases. close releases the Wi-Fi lock first and then the wake lock.
 */
package app.belvito.camera.service

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import java.io.Closeable

class StreamingLocks(context: Context) : Closeable {

    private val power      = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val wifi       = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var cpu : PowerManager.WakeLock? = null
    private var radio: WifiManager.WifiLock? = null
    /**
     * Elapsed-realtime deadline after which streaming re-acquires the wake lock to restart its
     * timeout; zero until the first acquisition.
     */
    private var refreshAt = 0L

    val cpuHeld   get() = cpu?.isHeld == true
    val radioHeld get() = radio?.isHeld == true

    fun streaming(wireless: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Read before acquiring, so the acquired event below is written only when the lock was not
        // held, which includes the case where its timeout ran out between calls.
        val held = cpuHeld

        // The wake lock times out after ten minutes; it is renewed after nine.
        if (!held || now >= refreshAt) {
            // The wake lock object is created once and then reused; because it is not
            // reference-counted, each acquire only resets the timeout, and a single release frees
            // it.
            val lock = cpu ?: power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Good Old Cam:Capture",
            ).apply { setReferenceCounted(false); cpu = this }
            lock.acquire(600_000L)
            // Example: a call at 1,000 ms holds the lock until 601,000 and sets refreshAt to
            // 541,000, so calls before 541,000 skip this block when the lock is still held.
            refreshAt = now + 540_000L
            if (!held) {
                val events = PCamLog.events
                if (events.enabled(Tag.Svc, Level.INFO)) {
                    events.write(Tag.Svc, Level.INFO, "Wake lock acquired")
                }
            }
        }

        // A Wi-Fi lock is created only when none is held; releaseRadio clears the field, so each
        // wireless period gets a new lock object.
        if (wireless && !radioHeld) {
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                       WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                       else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifi.createWifiLock(mode, "Good Old Cam:Wifi")
                .apply { setReferenceCounted(false); acquire() }
                .also { radio = it }
            val events = PCamLog.events
            if (events.enabled(Tag.Svc, Level.INFO)) {
                events.write(Tag.Svc, Level.INFO, "Wi-Fi lock acquired")
            }
        } else if (!wireless) {
            releaseRadio()
        }
    }

    private fun releaseRadio() {
        radio?.also {
            if (it.isHeld) it.release()
            val events = PCamLog.events
            if (events.enabled(Tag.Svc, Level.INFO)) {
                events.write(Tag.Svc, Level.INFO, "Wi-Fi lock released")
            }
        }
        radio = null
    }

    override fun close() {
        // The finally block releases the wake lock even if releasing the Wi-Fi lock throws.
        try { releaseRadio() }
        finally {
            cpu?.also {
                if (it.isHeld) it.release()
                val events = PCamLog.events
                if (events.enabled(Tag.Svc, Level.INFO)) {
                    events.write(Tag.Svc, Level.INFO, "Wake lock released")
                }
            }
            cpu = null
        }
    }
}
