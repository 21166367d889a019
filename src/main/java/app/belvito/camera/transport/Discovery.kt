/*
 * Runs mDNS discovery for the _belvito._tcp service and keeps a name-keyed list of resolved PCs,
 * reporting each change through update. NsdManager callbacks for found, lost and resolved services
 * are reposted to the main looper, so the shared collections and flags are changed on the main
 * thread. Found services enter a queue that resolveNext drains with one resolve at a time. A
 * resolved entry is kept only if its name is still advertised. close clears the queue, stops
 * discovery and silences later updates.
 */
package app.belvito.camera.transport

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import java.io.Closeable
import java.util.ArrayDeque

/** Finds PCs advertising the service over mDNS and resolves their addresses. */
class Discovery(
    private val manager: NsdManager,
    private val update: (List<DiscoveredPc>) -> Unit,
) : Closeable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered, so update lists PCs in the order they first resolved. Resolving the same
     * name again replaces its entry in place.
     */
    private val found = linkedMapOf<String, DiscoveredPc>()
    /**
     * Names currently advertised. A resolve that completes after onServiceLost is discarded
     * because its name is no longer here.
     */
    private val visible = mutableSetOf<String>()
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolve is outstanding, so a second found service waits in pending until the
     * callback clears it.
     */
    private var resolving = false
    /**
     * Cleared by close. Callbacks already posted still run but then skip update and stop starting
     * resolves.
     */
    private var open = true

    private val listener = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            // The same name found again is queued again, so a service can be resolved more than
            // once.
            main.post { visible += info.serviceName; pending += info; resolveNext() }
        }
        override fun onServiceLost(info: NsdServiceInfo) {
            main.post {
                visible -= info.serviceName; found.remove(info.serviceName)
                // After close, a lost service is still removed but no update is sent.
                if (open) update(found.values.toList())
            }
        }
        override fun onDiscoveryStarted(type: String) {
            val events = PCamLog.events
            if (events.enabled(Tag.Net, Level.INFO)) events.write(Tag.Net, Level.INFO, "mDNS discovery started")
        }
        override fun onDiscoveryStopped(type: String) {
            val events = PCamLog.events
            if (events.enabled(Tag.Net, Level.INFO)) events.write(Tag.Net, Level.INFO, "mDNS discovery stopped")
        }
        override fun onStartDiscoveryFailed(type: String, code: Int) {
            val events = PCamLog.events
            if (events.enabled(Tag.Net, Level.WARN)) events.write(Tag.Net, Level.WARN, "mDNS start failed code=$code")
        }
        override fun onStopDiscoveryFailed(type: String, code: Int) {
            val events = PCamLog.events
            if (events.enabled(Tag.Net, Level.WARN)) events.write(Tag.Net, Level.WARN, "mDNS stop failed code=$code")
        }
    }

    /** Resolves queued services one at a time. */
    private fun resolveNext() {
        // Return early when closed, or when another resolve is running; the running resolve's
        // callback calls back here to continue.
        if (!open || resolving) return
        val info = pending.pollFirst() ?: return
        resolving = true
        val callback = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                main.post {
                    resolving = false; resolveNext()
                }
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                main.post {
                    resolving = false
                    val ip = info.host?.hostAddress
                    // The port range matches what Endpoint accepts.
                    if (open && info.serviceName in visible && ip != null && info.port in 1..65535) {
                        found[info.serviceName] = DiscoveredPc(info.serviceName, ip, info.port)
                        update(found.values.toList())
                    }
                    resolveNext()
                }
            }
        }
        // A rejected resolve request is skipped; continue with the next entry.
        try { manager.resolveService(info, callback) }
        catch (e: RuntimeException) { resolving = false; resolveNext() }
    }

    /**
     * The same listener object is passed to stopServiceDiscovery in close.
     */
    fun start() = manager.discoverServices("_belvito._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
    override fun close() {
        // Set first so that callbacks posted after close do nothing visible.
        open = false
        pending.clear()
        // Failures while stopping discovery are ignored.
        runCatching { manager.stopServiceDiscovery(listener) }
    }
}
