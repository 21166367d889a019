// Stand-in for the phone's camera and video hardware as Android reports it: two Camera2 cameras
// (rear "0" with flash and 1..8x zoom, front "1"), one hardware AVC encoder with surface input, and
// the legacy cameras the QR scanner opens. Entry point for Robolectric tests and the start program.
@file:Suppress("DEPRECATION")

package app.belvito.camera.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.Key
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Range
import android.util.Size
import android.util.SizeF
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object PhoneDevices {
    const val ENCODER = "c2.stub.avc.encoder"
    const val REAR = "0"
    const val FRONT = "1"

    /** Where a failing encoder fails: configure(), start(), or RUNNING: Callback.onError at its next frame. */
    enum class Stage { CONFIGURE, START, RUNNING }

    private val faults = java.util.concurrent.ConcurrentHashMap<String, Pair<Stage, Boolean>>()
    internal val disconnected: MutableSet<CameraDevice> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())
    private val activeArrays = mapOf(REAR to Rect(0, 0, 4000, 3000), FRONT to Rect(0, 0, 3264, 2448))
    private var context: Context? = null

    /** Installs the cameras, the encoder and the legacy camera info; clears earlier faults. Idempotent. */
    fun install(context: Context) {
        check(Shadow.extract<Any>(Shadow.newInstanceOf(android.hardware.camera2.impl.CameraCaptureSessionImpl::class.java)) is StubCaptureSession) {
            "PhoneDevices.shadows are not active: list them in @Config(shadows = ...)"
        }
        this.context = context.applicationContext
        faults.clear(); disconnected.clear()
        StubCaptureSession.stopAll()
        val manager = context.getSystemService(CameraManager::class.java)!!
        if (REAR !in manager.cameraIdList) shadowOf(manager).addCamera(REAR, camera(rear = true))
        if (FRONT !in manager.cameraIdList) shadowOf(manager).addCamera(FRONT, camera(rear = false))
        // Checked on the shadow's own list: asking MediaCodecList here would cache it before the add.
        val codecs = ReflectionHelpers.getStaticField<List<MediaCodecInfo>>(ShadowMediaCodecList::class.java, "mediaCodecInfos")
        if (codecs.none { it.name == ENCODER }) ShadowMediaCodecList.addCodec(encoderInfo())
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, legacyInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90))
        ShadowCamera.addCameraInfo(1, legacyInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270))
    }

    /** Makes encoder [name] fail at [stage]: MediaCodec.CodecException, or IllegalStateException when [codecException] is false. */
    fun failEncoder(name: String = ENCODER, stage: Stage = Stage.START, codecException: Boolean = true) {
        faults[name] = stage to codecException
    }

    fun clearEncoderFaults() = faults.clear()

    internal fun encoderFault(name: String, stage: Stage) {
        val (at, codec) = faults[name] ?: return
        if (at != stage) return
        if (!codec) throw IllegalStateException("$name: stand-in failure at $stage")
        throw codecException("$name: stand-in failure at $stage")
    }

    /** The error a RUNNING fault reports (once per failEncoder call). */
    internal fun encoderError(name: String): MediaCodec.CodecException? =
        if (faults[name]?.first == Stage.RUNNING && faults.remove(name) != null) codecException("$name: stand-in failure while running") else null

    private fun codecException(message: String): MediaCodec.CodecException =
        ReflectionHelpers.callConstructor(MediaCodec.CodecException::class.java,
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, -38 /* INVALID_OPERATION */),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(String::class.java, message))

    /**
     * Disconnects the open camera [id] the way the camera service does: its frames stop and its
     * StateCallback.onDisconnected runs on the handler it was opened with. False when [id] is not
     * the camera opened last (Robolectric keeps only that one's callback).
     */
    fun disconnectCamera(id: String): Boolean {
        val device = ReflectionHelpers.getStaticField<CameraDevice?>(ShadowCameraManager::class.java, "lastDevice")
        if (device == null || device.id != id || StubCaptureSession.deviceClosed(device)) return false
        disconnected += device
        shadowOf(requireNotNull(context) { "install first" }.getSystemService(CameraManager::class.java)!!).triggerDisconnect()
        return true
    }

    /**
     * Delivers one NV21 preview frame ([width]x[height], centred into the preview size) to the QR
     * scanner's buffer callback, on the thread that set it. False when no preview is running or no
     * buffer is queued.
     */
    fun feedQrFrame(nv21: ByteArray, width: Int, height: Int): Boolean = StubQrCamera.current?.feed(nv21, width, height) ?: false

    /** Renders [text] as a QR code (black on white, quiet zone included) filling most of the preview and feeds it. */
    fun feedQrText(text: String): Boolean {
        val size = qrPreviewSize() ?: return false
        val side = minOf(size.width, size.height) * 4 / 5
        val m = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(side * side * 3 / 2) { 128.toByte() }
        for (y in 0 until side) for (x in 0 until side) frame[y * side + x] = if (m[x, y]) 0 else 0xFF.toByte()
        return feedQrFrame(frame, side, side)
    }

    /** The preview size the QR scanner chose, once its camera is open. */
    fun qrPreviewSize(): Camera.Size? = StubQrCamera.current?.let { shadow ->
        ReflectionHelpers.getField<Camera>(shadow, "realCamera").parameters.previewSize
    }

    internal fun activeArray(id: String): Rect = Rect(activeArrays[id] ?: activeArrays.getValue(REAR))
    internal fun hasFlash(id: String) = id == REAR

    /** Adds one more camera [id] like the rear or front one, with lens focal length [focal] in mm. */
    fun addCamera(context: Context, id: String, rear: Boolean, focal: Float) =
        shadowOf(context.getSystemService(CameraManager::class.java)!!).addCamera(id, camera(rear, focal))

    private fun camera(rear: Boolean, focal: Float = if (rear) 4.38f else 2.9f): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(c)
        fun <T> put(key: Key<T>, value: T) = s.set(key, value)
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            val sizes = if (rear) listOf(3840 to 2160, 1920 to 1080, 1280 to 720, 640 to 480) else listOf(1920 to 1080, 1280 to 720, 640 to 480)
            for ((w, h) in sizes) for (format in intArrayOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888)) addOutputSize(format, Size(w, h))
        }.build()
        put(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        put(CameraCharacteristics.LENS_FACING, if (rear) CameraMetadata.LENS_FACING_BACK else CameraMetadata.LENS_FACING_FRONT)
        put(CameraCharacteristics.SENSOR_ORIENTATION, if (rear) 90 else 270)
        put(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        put(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, if (rear) SizeF(6.4f, 4.8f) else SizeF(4.6f, 3.4f))
        put(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray(if (rear) REAR else FRONT))
        put(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            if (rear) CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL else CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        put(CameraCharacteristics.FLASH_INFO_AVAILABLE, rear)
        put(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            if (rear) arrayOf(Range(15, 30), Range(30, 30), Range(60, 60)) else arrayOf(Range(15, 30), Range(30, 30)))
        put(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        put(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, if (rear) intArrayOf(
            CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) else intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
        put(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, if (rear) 10f else 0f)
        put(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 3200))
        put(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(10_000L, 500_000_000L))
        put(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, if (rear) 8f else 4f)
        if (rear) put(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        put(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, if (rear) intArrayOf(
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING)
            else intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        val keys = mutableListOf<CaptureRequest.Key<*>>(
            CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
            CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.SCALER_CROP_REGION, CaptureRequest.CONTROL_MODE)
        if (rear) keys += listOf(CaptureRequest.CONTROL_ZOOM_RATIO, CaptureRequest.FLASH_MODE, CaptureRequest.SENSOR_SENSITIVITY,
            CaptureRequest.SENSOR_EXPOSURE_TIME, CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_GAINS,
            CaptureRequest.LENS_FOCUS_DISTANCE)
        // getAvailableCaptureRequestKeys() would decode REQUEST_AVAILABLE_REQUEST_KEYS through native tag
        // lookups; the list it caches is set directly instead.
        ReflectionHelpers.setField(CameraCharacteristics::class.java, c, "mAvailableRequestKeys", keys.toList())
        return c
    }

    private fun encoderInfo(): MediaCodecInfo {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setString("size-range", "64x64-3840x2160")
            setString("alignment", "2x2")
            setString("block-size", "16x16")
            setString("blocks-per-second-range", "1-1958400")   // 3840x2160 at 60 fps in 16x16 blocks
            setString("frame-rate-range", "1-60")
            setString("bitrate-range", "64000-100000000")
        }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(true)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        return MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true).setIsVendor(true)
            .setIsHardwareAccelerated(true).setCapabilities(caps).build()
    }

    private fun legacyInfo(facing: Int, orientation: Int) = Camera.CameraInfo().apply { this.facing = facing; this.orientation = orientation }
}
