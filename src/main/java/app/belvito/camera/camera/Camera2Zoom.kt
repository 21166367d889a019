package app.belvito.camera.camera

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.Build
import kotlin.math.roundToInt

/** The camera's zoom capability, resolved once from characteristics. ratioMode true = the API-30+
 *  CONTROL_ZOOM_RATIO path; false = the SCALER_CROP_REGION centered-crop fallback. */
internal class Camera2Zoom private constructor(
    val range: ZoomRange,
    private val ratioMode: Boolean,
    private val sensor: android.graphics.Rect?,
) {
    /** Clamps [requested] to the range and hands it to [setRatio], or as a centered crop rectangle
     *  to [setCrop]. */
    fun apply(requested: Float, setRatio: (Float) -> Unit, setCrop: (Int, Int, Int, Int) -> Unit) {
        // Out-of-range requests are clamped rather than rejected.
        val z = range.clamp(requested)
        if (ratioMode) {
            setRatio(z)
            return
        }
        // In crop mode without a sensor area, zoom is silently ignored.
        val area = sensor ?: return
        // Example: a 4000x3000 area at z=2 gives a 2000x1500 crop at left 1000, top 750, measured
        // from the area's own top-left corner. The crop is never smaller than 1 pixel.
        val w = maxOf(1, (area.width() / z).roundToInt())
        val h = maxOf(1, (area.height() / z).roundToInt())
        val l = (area.width() - w) / 2
        val t = (area.height() - h) / 2
        setCrop(l, t, l + w, t + h)
    }

    companion object {
        /** Probe [c] once. */
        fun probe(c: CameraCharacteristics): Camera2Zoom {
            val available = c.availableCaptureRequestKeys.orEmpty()
            // The ratio path needs API 30+ and the key to be advertised as requestable.
            val ratio = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && available.contains(CaptureRequest.CONTROL_ZOOM_RATIO))
                c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { ZoomRange(it.lower, it.upper) } else null
            // The sensor area is kept only if crop requests are allowed. Without it, select
            // collapses the range to 1..1.
            val sensor = if (available.contains(CaptureRequest.SCALER_CROP_REGION))
                c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) else null
            return select(Build.VERSION.SDK_INT, ratio, c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM), sensor)
        }

        /** Select without Android characteristic objects (unit-testable). Impossible ratio advertisements
         *  fall through to the digital path; impossible digital maxima and missing sensor areas disable zoom. */
        fun select(sdk: Int, ratio: ZoomRange?, digitalMax: Float?, sensor: android.graphics.Rect?): Camera2Zoom {
            // A ratio range is used only if min > 0, max is finite and max >= min.
            if (sdk >= Build.VERSION_CODES.R && ratio != null && ratio.min > 0f &&
                ratio.max.isFinite() && ratio.max >= ratio.min) {
                return Camera2Zoom(ratio, true, sensor)
            }
            // NaN, infinite or sub-1 maxima, or a missing sensor, give the fixed range 1..1.
            val digital = digitalMax?.takeIf { sensor != null && it.isFinite() && it >= 1f } ?: 1f
            return Camera2Zoom(ZoomRange(1f, digital), false, sensor)
        }
    }
}
