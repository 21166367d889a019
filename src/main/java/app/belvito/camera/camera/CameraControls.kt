/*
 * Turns a protocol Control, a target frame rate and a torch flag into camera2 capture request
 * settings, checked against the camera's characteristics. Values are clamped to the ranges the
 * device reports, and most keys are written only when the device lists them as available request
 * keys. Bits of control.flags choose automatic or manual exposure, white balance and focus.
 * Without the matching manual capability, exposure and white balance stay automatic. Flash and
 * zoom go through setForLens, so they can target one physical lens of a logical camera.
 */
package app.belvito.camera.camera

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX
import android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_OFF
import android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_ON
import android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO
import android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
import android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF
import android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_AUTO
import android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_OFF
import android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING
import android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.RggbChannelVector
import android.os.Build
import android.util.Range
import app.belvito.camera.protocol.Control
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

/** The zoom range the camera supports in hardware. */
fun zoomRange(c: CameraCharacteristics): ZoomRange = Camera2Zoom.probe(c).range

/**
 * hardwareZoom defaults to a fresh probe of c, so a caller can pass an already probed instance
 * instead.
 */
internal fun CaptureRequest.Builder.controls(
    c: CameraCharacteristics,
    control: Control,
    fps: Int,
    torch: Boolean,
    physicalId: String? = null,
    physicalKeys: List<CaptureRequest.Key<*>> = emptyList(),
    hardwareZoom: Camera2Zoom = Camera2Zoom.probe(c),
) {
    // If the device reports no request keys, the list is empty and every setIfSupported and
    // setForLens call writes nothing.
    val keys = c.availableCaptureRequestKeys.orEmpty()
    val caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES).orEmptyInts()
    val manualSensor = caps.contains(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
    val manualColor = caps.contains(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING)
    // Flag bit 1: automatic exposure
    val autoExposure = control.flags and 1 != 0 || !manualSensor
    setIfSupported(keys, CaptureRequest.CONTROL_AE_MODE, if (autoExposure) CONTROL_AE_MODE_ON else CONTROL_AE_MODE_OFF)
    if (autoExposure) {
        setIfSupported(keys, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.clamp(control.comp))
    } else {
        setIfSupported(keys, CaptureRequest.SENSOR_SENSITIVITY, c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.clamp(control.iso))
        // The shutter time is capped to one frame period using integer division. At 30 fps the cap
        // is 33,333,333 ns, so a 50 ms request becomes about 33.3 ms before the range clamp.
        setIfSupported(keys, CaptureRequest.SENSOR_EXPOSURE_TIME, c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.clamp(minOf(control.shutterNs, 1_000_000_000L / fps)))
    }
    val fpsRange = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
    // Only ranges containing fps are kept. Among those, the smallest distance between the upper
    // bound and fps wins, then the narrowest range. For fps 30 with [15,30], [30,30] and [24,60],
    // the choice is [30,30]. If no range fits, the result is null and nothing is set.
    setIfSupported(
        keys,
        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
        fpsRange.filter { fps in it.lower..it.upper }.minWithOrNull(compareBy<Range<Int>> { abs(it.upper - fps) }.thenBy { it.upper - it.lower }),
    )

    // Flag bit 2: automatic white balance
    val autoWb = control.flags and 2 != 0 || !manualColor
    setIfSupported(keys, CaptureRequest.CONTROL_AWB_MODE, if (autoWb) CONTROL_AWB_MODE_AUTO else CONTROL_AWB_MODE_OFF)
    if (!autoWb) {
        // Approximate red and blue levels of a black body at the requested colour temperature
        val temperature = control.kelvin.coerceIn(2_000, 10_000) / 100.0
        val red = if (temperature <= 66.0) 255.0 else 329.7 * (temperature - 60).pow(-0.1332)
        val blue = if (temperature >= 66.0) 255.0 else 138.5 * ln(temperature - 10) - 305.0
        setIfSupported(keys, CaptureRequest.COLOR_CORRECTION_MODE, COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
        // Red and blue gains are kept within 1..4, and both green channels stay at 1.
        setIfSupported(keys, CaptureRequest.COLOR_CORRECTION_GAINS, RggbChannelVector(
            (255.0 / red).toFloat().coerceIn(1f, 4f), 1f, 1f,
            (255.0 / blue).toFloat().coerceIn(1f, 4f),
        ))
    }

    val af = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES).orEmptyInts()
    when {
        // Flag bit 4: automatic focus
        control.flags and 4 != 0 -> setIfSupported(
            keys, CaptureRequest.CONTROL_AF_MODE,
            listOf(CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_OFF).firstOrNull { af.contains(it) },
        )
        // Manual focus is only applied when AF OFF is supported. The distance is clamped between 0
        // and the minimum focus distance, or forced to 0 if that is unreported. If neither branch
        // matches, the AF mode is left untouched.
        af.contains(CONTROL_AF_MODE_OFF) -> {
            setIfSupported(keys, CaptureRequest.CONTROL_AF_MODE, CONTROL_AF_MODE_OFF)
            setIfSupported(
                keys,
                CaptureRequest.LENS_FOCUS_DISTANCE,
                control.focus.coerceIn(0f, c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f),
            )
        }
    }
    if (c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
        // setForLens does not catch exceptions itself, so this wrapper keeps a failed flash write
        // from aborting the remaining settings.
        runCatching {
            setForLens(
                physicalId,
                physicalKeys,
                keys,
                CaptureRequest.FLASH_MODE,
                if (torch) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF,
            )
        }
    }
    // Two callbacks are passed: one writes a zoom ratio (only on API 30 and later), and the other
    // writes a crop rectangle built from four edges.
    hardwareZoom.apply(
        control.zoom,
        { ratio ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setForLens(physicalId, physicalKeys, keys, CaptureRequest.CONTROL_ZOOM_RATIO, ratio)
            }
        },
        { left, top, right, bottom ->
            setForLens(physicalId, physicalKeys, keys, CaptureRequest.SCALER_CROP_REGION, Rect(left, top, right, bottom))
        },
    )
}

private fun <T : Any> CaptureRequest.Builder.setIfSupported(
    keys: List<CaptureRequest.Key<*>>,
    key: CaptureRequest.Key<T>,
    value: T?,
) {
    // A null value, such as a clamp on a range the device does not report, leaves the request
    // unchanged. Exceptions from set are swallowed.
    if (key in keys && value != null) runCatching { set(key, value) }
}

private fun <T : Any> CaptureRequest.Builder.setForLens(
    physicalId: String?,
    physicalKeys: List<CaptureRequest.Key<*>>,
    keys: List<CaptureRequest.Key<*>>,
    key: CaptureRequest.Key<T>,
    value: T,
) {
    // A physical-camera key needs API 28 or later, a physical id, and the key in physicalKeys.
    // Otherwise the logical key is used if available, and if not, nothing is written.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && physicalId != null && key in physicalKeys) {
        setPhysicalCameraKey(key, value, physicalId)
    } else if (key in keys) {
        set(key, value)
    }
}

/**
 * A missing array becomes empty, so the capability and mode contains checks return false.
 */
private fun IntArray?.orEmptyInts(): IntArray = this ?: intArrayOf()
