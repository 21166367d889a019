package app.belvito.camera.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import app.belvito.camera.diagnostics.Level
import app.belvito.camera.diagnostics.PCamLog
import app.belvito.camera.diagnostics.Tag
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Discovers the device's camera lenses straight from Camera2 and classifies each by its
 * focal length relative to the main lens of the same facing.
 *
 * Only the encoder × resolution × frame-rate combinations that the hardware advertises are
 * offered. The one device-specific addition is a probe of extra lens ids on specific devices,
 * keyed on the exact Build.DEVICE codename.
 */
class LensCatalog(private val manager: CameraManager) {

    private data class SurfaceEncoder(
        val name: String,
        val mime: String,
        val video: MediaCodecInfo.VideoCapabilities,
        val software: Boolean,
    )

    /**
     * Enumerate all lenses from Camera2 — never assume the manufacturer string. AVC and HEVC
     * (hardware encoders only) are probed for every size the camera advertises.
     */
    @Throws(CameraAccessException::class)
    fun probe(): List<LensInfo> {
        // Candidate encoders with surface input. API 29+ has a definitive `isHardwareAccelerated`
        // flag; on older devices software is inferred from the OMX.google.* / c2.android.* prefix.
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .asSequence().filter { it.isEncoder }
            // One encoder may register under several alias names; on API 29+ keep one per
            // canonicalName, on older releases dedupe by name only.
            .distinctBy { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.canonicalName else it.name }
            .flatMap { c ->
                val software = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    !c.isHardwareAccelerated
                } else {
                    c.name.startsWith("OMX.google.", true) || c.name.startsWith("c2.android.", true)
                }
                c.supportedTypes.asSequence()
                    .filter { it == "video/avc" || (!software && it == "video/hevc") }
                    .mapNotNull { mime ->
                        runCatching {
                            val caps = c.getCapabilitiesForType(mime)
                            val surf = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                            // Camera frames reach the encoder through a Surface, so only encoders
                            // that accept surface input qualify.
                            if (caps.colorFormats.contains(surf) && caps.videoCapabilities != null)
                                SurfaceEncoder(c.name, mime, caps.videoCapabilities, software) else null
                        }.getOrNull()
                    }
            }
            .toList()

        val publicIds = manager.cameraIdList.toSet()

        // Lens ids that getCameraIdList() does not list but that are probed on specific devices.
        // Keyed on the exact Build.DEVICE codename, not a brand prefix.
        val extraIds: List<String> = if (Build.MANUFACTURER.equals("Xiaomi", true) &&
            Build.DEVICE.lowercase(Locale.ROOT) in setOf("davinci", "davinciin")
        ) listOf("20", "21") else emptyList()

        val candidates = publicIds + extraIds

        val raw = ArrayList<LensInfo>(); val lensScale = ArrayList<Float?>()
        val seen = LinkedHashSet<String>()   // ids already described
        fun describe(id: String, sub: String?, logical: CameraCharacteristics) {
            // The dedupe key is the physical id when probing a sub-lens, otherwise the logical id.
            if ((sub ?: id) in seen) return
            val chars = if (sub == null) logical
                else runCatching { manager.getCameraCharacteristics(sub) }.getOrNull() ?: return
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            // Frame rates: the AE target-FPS ranges. Prefer the lens's own ranges; the logical
            // camera's ranges are the fallback when the lens reports none.
            val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
                .ifEmpty { logical.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty() }
                .toList()
            val modes = ArrayList<Mode>()
            // Even encoder sizes up to 3840x2160 only; larger sensor modes are skipped.
            for (s in map.getOutputSizes(MediaCodec::class.java).orEmpty()) {
                // Sizes must be even and fall within 2..3840 by 2..2160.
                if (s.width !in 2..3840 || s.height !in 2..2160 || s.width % 2 != 0 || s.height % 2 != 0) continue
                val dur = runCatching { map.getOutputMinFrameDuration(MediaCodec::class.java, s) }.getOrNull() ?: 0L
                // The minimum frame duration is in nanoseconds, so 33,333,333 ns gives 30 fps. A
                // missing or zero duration assumes 240, which the encoder cap below still bounds.
                val sizeMaxFps = if (dur > 0) (1_000_000_000.0 / dur).roundToInt() else 240
                for (e in encoders) {
                    // Software encoders are limited to 720p and 30 fps.
                    if (e.software && (s.width > 1280 || s.height > 720)) continue
                    // Size/rate support is per encoder; sizes it rejects are skipped.
                    val frameRates = runCatching { e.video.getSupportedFrameRatesFor(s.width, s.height) }.getOrNull() ?: continue
                    // The lower rate is rounded up and never falls below 1 fps.
                    val encoderMinFps = maxOf(1, ceil(frameRates.lower).toInt())
                    val fpsCap = if (e.software) 30 else 240
                    val encoderMaxFps = minOf(frameRates.upper.toInt(), fpsCap)
                    // The bitrate floor rounds up to whole kbps, so 64,500 bps becomes 65 kbps.
                    // The ceiling rounds down and is capped at 500,000 kbps.
                    val minKbps = maxOf(1, ((e.video.bitrateRange.lower.toLong() + 999) / 1000).toInt())
                    val maxKbps = minOf(500_000, e.video.bitrateRange.upper / 1000)
                    // Encoders whose bitrate range collapses after rounding are skipped.
                    if (minKbps > maxKbps) continue
                    for (range in ranges) {
                        // Bound to the encoder, the AE range and the size's minimum frame duration.
                        val lo = maxOf(range.lower, encoderMinFps)
                        // An empty intersection of the AE range, the encoder range and the size's
                        // rate yields no mode.
                        val hi = minOf(range.upper, minOf(sizeMaxFps, encoderMaxFps))
                        if (lo > hi) continue
                        modes.add(Mode(s.width, s.height, lo, hi, e.name, minKbps, maxKbps, e.mime, e.software))
                    }
                }
            }
            if (modes.isEmpty()) return
            // If the lens does not report its facing, the logical camera's facing is used.
            val facing = chars.get(CameraCharacteristics.LENS_FACING) ?: logical.get(CameraCharacteristics.LENS_FACING)
            val name = when (facing) {
                CameraCharacteristics.LENS_FACING_BACK -> "Rear"
                CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                else -> "External"
            }
            val focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()
            // Only lenses that produced modes are marked, so a physical lens that yielded nothing
            // under one logical camera can still be tried under another.
            seen.add(sub ?: id)   // mark only lenses that produced modes

            // Relative factor: focal length over physical sensor width. Not an exact crop factor,
            // but monotonic per lens, which is what the comparison below needs.
            val sensor = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            val scale = if (focal != null && sensor != null && sensor.width > 0f) focal / sensor.width else null
            lensScale.add(scale)
            // Preview surface: largest size within 1280x720, preferring 16:9; otherwise the
            // smallest size offered.
            val out = map.getOutputSizes(SurfaceTexture::class.java).orEmpty()
            val pv = out.filter { it.width <= 1280 && it.height <= 720 }
                .maxWithOrNull(compareBy({ it.width * 9 == it.height * 16 }, { it.width * it.height }))
                ?: out.minByOrNull { it.width * it.height }
            val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // An absent hardware level is treated as LEGACY.
            val hwLevel = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                ?: CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            raw.add(
                LensInfo(
                    index = raw.size, name = name, cameraId = id, physicalId = sub,
                    rotation = orientation,
                    hardwareLevel = hwLevel,
                    modes = modes, frontFacing = name == "Front",
                    hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                        (chars.availableCaptureRequestKeys ?: emptyList()).contains(CaptureRequest.FLASH_MODE),
                    previewWidth = pv?.width ?: 640, previewHeight = pv?.height ?: 480,
                    zoomRange = zoomRange(chars),
                )
            )
        }
        // Probe each logical camera, then its physical cameras that are not already public ids
        // (overlapping ones are skipped via seen).
        for (id in candidates) {
            // This skips ids already described as a physical lens of an earlier camera.
            if (id in seen) continue
            val characteristicsResult = runCatching { manager.getCameraCharacteristics(id) }
            characteristicsResult.exceptionOrNull()?.let { err ->
                val events = PCamLog.events
                // The enabled check comes first, so the message is only built when INFO logging is
                // on.
                if (events.enabled(Tag.Cam, Level.INFO)) {
                    events.write(Tag.Cam, Level.INFO, "Camera2 cannot access camera id=$id (${err.javaClass.simpleName})")
                }
            }
            val logical = characteristicsResult.getOrNull() ?: continue
            val physical = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Physical ids that are also public are left out here, because they are described
                // under their own id.
                logical.physicalCameraIds - publicIds
            } else {
                emptySet()
            }
            // Passing null first describes the logical camera before its physical lenses. Sorting
            // keeps the order and indices stable across runs.
            for (sub in listOf<String?>(null) + physical.sorted()) describe(id, sub, logical)
        }

        // Relative scale = ratio of this lens's factor to that of the main lens with the same
        // facing. Absent, non-finite or non-positive values get no tag.
        return raw.map { baseLens ->
            val main = raw.firstOrNull { it.name == baseLens.name && it.physicalId == null }
            // lensScale and raw stay index-aligned because describe adds to lensScale just before
            // raw, once per lens, so raw.size at insertion equals the lensScale slot.
            val mainScale = main?.let { lensScale[it.index] }; val ownScale = lensScale[baseLens.index]
            val relativeScale = if (mainScale != null && mainScale > 0f && ownScale != null && ownScale > 0f) (ownScale / mainScale) else null
            // Display precision: one decimal, a trailing ".0" dropped, always a visible "×".
            val roundedScale = relativeScale?.takeIf { it.isFinite() && it > 0f }?.let { (it * 10f).roundToInt().coerceAtLeast(1) / 10f }
            val tag = roundedScale?.let { String.format(Locale.ROOT, "%.1f", it).removeSuffix(".0") + "×" }
            val role = when {
                // External lenses never get a role suffix, but they can still carry a tag.
                relativeScale == null || baseLens.name == "External" -> baseLens.name
                // Thresholds are relative to the main lens: ultrawide <0.85, telephoto >1.25.
                relativeScale < 0.85f -> "${baseLens.name} ultrawide"
                relativeScale > 1.25f -> "${baseLens.name} telephoto"
                // A front lens with a ratio between 0.85 and 1.25 keeps the plain "Front" role.
                baseLens.frontFacing -> "Front"
                else -> "Rear main"
            }
            // Rear lenses with a tag use the tag alone as the short label, such as "0.6×". Others
            // use the role. An untagged lens gets scale 1.
            baseLens.copy(name = listOfNotNull(role, tag).joinToString(" · "), shortLabel = if (baseLens.name == "Rear" && tag != null) tag else role,
                          baseMagnification = roundedScale ?: 1f)
        }.let { labeled ->
            // Display-only disambiguation: entries sharing a short label get their hardware id
            // appended to both labels.
            labeled.map { l ->
                val twins = labeled.count { it.shortLabel == l.shortLabel }
                // The count includes the entry itself, so 1 means the short label is unique.
                if (twins == 1) l
                else {
                    val hw = l.physicalId ?: l.cameraId
                    l.copy(name = "${l.name} (ID $hw)", shortLabel = "${l.shortLabel} · $hw")
                }
            }
        }
    }

}
