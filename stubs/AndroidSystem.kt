// Stand-in for Android's system part that Robolectric does not do by itself: it binds
// ConnectionActivity to the real CamForegroundService, hands the service the start intents it
// sends itself (startForegroundService) through onStartCommand, and announces a PC over mDNS
// through Robolectric's ShadowNsdManager. ThermalPowerManager lets the service register its thermal
// listener with an executor, which Robolectric's PowerManager shadow takes only without one.
package app.belvito.camera.stubs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.os.PowerManager
import app.belvito.camera.service.CamForegroundService
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

class AndroidSystem(private val app: Application, cameraGranted: Boolean = true) {
    val service: CamForegroundService
    private var startId = 0

    init {
        // The user has answered Android's prompts: notifications allowed, the camera as given.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        service = Robolectric.buildService(CamForegroundService::class.java).create().get()
        val intent = Intent(app, CamForegroundService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CamForegroundService::class.java), service.onBind(intent))
    }

    /** Hands every start intent sent since the last call to the service, as Android would. */
    fun deliverStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /**
     * Runs the main looper in real time for at most [ms], in steps of [step] ms on both clocks,
     * delivering start intents after each step, until [until] holds. Returns whether it held.
     */
    fun run(ms: Long, step: Long = 20, until: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            deliverStarts()
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            if (System.nanoTime() >= end) return false
            Thread.sleep(step)
        }
    }

    /** Announces a PC named [name] at [host]:[port] to the app's mDNS discovery and resolves it. */
    fun announcePc(name: String, host: String, port: Int) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = name; serviceType = TYPE }
        nsd.getDiscoveryListeners(TYPE).orEmpty().forEach { it.onServiceFound(found) }
        // The app resolves what it found one service at a time, from the main thread.
        run(200) { !nsd.getResolveListeners(found).isNullOrEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = name; serviceType = TYPE; this.host = InetAddress.getByName(host); this.port = port
        }
        nsd.getResolveListeners(found).orEmpty().forEach { it.onServiceResolved(resolved) }
        run(50)
    }

    private companion object {
        const val TYPE = "_belvito._tcp."
    }
}

@Implements(PowerManager::class)
class ThermalPowerManager : ShadowPowerManager() {
    @Implementation
    protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) {
        addThermalStatusListener(listener)
    }
}
