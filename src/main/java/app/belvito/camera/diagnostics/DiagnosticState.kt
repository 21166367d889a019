/*
 * Holds one snapshot of camera, stream and device status and renders it as text lines. lines emits
 * a fixed set of summary lines, then one line per lens, then, with full, one line per distinct
 * mode of each lens, and passes every line through Redact.text.
 */
package app.belvito.camera.diagnostics

import app.belvito.camera.api.CamUiState
import app.belvito.camera.protocol.Profile
import java.util.Locale

data class DiagnosticState(
    val model: String,
    val api: Int,
    val uuid: String,
    val state: CamUiState,
    val target: Profile?,
    val actual: Profile?,
    val camera3A: String,
    val wake: Boolean,
    val wifi: Boolean,
    val thermal: Int,
    val counters: StreamCounters,
    val queueDepth: Int,
    val fps: Double,
    val kbps: Long,
    val seq: Int,
    val encoderStatus: String
) {
    fun lines(full: Boolean = false): List<String> {
        // lens is null when activeLensIndex is out of range. Zoom then falls back to state.minZoom
        // and state.maxZoom, and hardwareLevel receives null.
        val lens = state.availableLenses.getOrNull(state.activeLensIndex)
        // A profile renders as, for example, 1920x1080@30 bitrateKbps=8000, and null renders as
        // idle.
        fun profile(value: Profile?) = value?.let { "${it.width}x${it.height}@${it.fps} bitrateKbps=${it.bitrateKbps}" } ?: "idle"
        return buildList {
            // Only the first 8 characters of uuid are printed.
            add("model=$model androidApi=$api deviceUuid=${uuid.take(8)} hardwareLevel=${hardwareLevel(lens?.hardwareLevel)}")
            add("connection=${state.connectionState} transport=${state.activeTransport ?: "none"}")
            // Locale.ROOT keeps a dot as the decimal separator, and one decimal rounds fps 29.97
            // to 30.0.
            add("target=${profile(target)} actual=${profile(actual)} measuredFps=${"%.1f".format(Locale.ROOT, fps)} measuredBitrateKbps=$kbps")
            add(encoderStatus)
            // toUInt prints a negative seq as unsigned, so -1 shows as 4294967295.
            add("lensIndex=${state.activeLensIndex} minZoom=${lens?.zoomRange?.min ?: state.minZoom} maxZoom=${lens?.zoomRange?.max ?: state.maxZoom} currentZoom=${state.currentZoom} controlSeq=${seq.toUInt()}")
            add(camera3A)
            add("allowStreamingWhenLocked=${state.settings.allowStreamingWhenLocked} batteryExemptionGranted=${state.batteryExemptionGranted} oemBlocksLockedCamera=${state.oemBlocksLockedCamera}")
            add("wakeLockHeld=$wake wifiLockHeld=$wifi thermalStatus=$thermal batteryTempC=${state.batteryTempC} batteryPct=${state.batteryPercent}")
            add("framesEncoded=${counters.frames.get()} framesDropped=${counters.drops.get()} idrRequests=${counters.idrs.get()} reconnectCount=${counters.reconnects.get()} queueDepth=$queueDepth")
            state.availableLenses.forEach { info ->
                val largest = info.modes.maxWithOrNull(compareBy({ it.width.toLong() * it.height }, { it.fpsMax }))
                add("lens[${info.index}]=${info.name} hardware=${hardwareLevel(info.hardwareLevel)} zoom=${info.zoomRange.min}..${info.zoomRange.max} flash=${info.hasFlash} rotation=${info.rotation} modes=${info.modes.size} largest=${largest?.let { "${it.width}x${it.height}@${it.fpsMax}" } ?: "unknown"}")
            }
            // distinct drops modes that compare equal, so repeated entries print once.
            if (full) state.availableLenses.forEach { info ->
                info.modes.distinct().forEach { mode -> add("mode lens=${info.index} id=${info.cameraId} physical=${info.physicalId ?: "logical"} ${mode.width}x${mode.height}@${mode.fpsMin}..${mode.fpsMax} codec=${mode.encoder} mime=${mode.mime} kbps=${mode.minBitrate}..${mode.maxBitrate}") }
            }
            // lastError is added only when an error is present.
            state.error?.let { add("lastError=$it") }
        }.map(Redact::text)
    }
}
