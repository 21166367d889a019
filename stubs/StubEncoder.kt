// Stand-in for the phone's hardware H.264 (AVC) video encoder with surface input, as MediaCodec
// drives it: createInputSurface, async callback output, sync-frame requests and bitrate changes.
package app.belvito.camera.stubs

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * MediaCodec shadow. Codecs that never call createInputSurface behave as Robolectric's own
 * ShadowMediaCodec (buffer pass-through). After createInputSurface the codec is a surface-input
 * encoder: the camera stand-in calls [frame] for every frame it renders into the surface, and the
 * codec hands out Annex-B access units through Callback.onOutputBufferAvailable.
 */
@Implements(MediaCodec::class)
class StubMediaCodec : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    private var name = ""
    private var surface: Surface? = null
    private var surfaceMode = false
    private var width = 1280; private var height = 720
    private var fps = 30; private var bitrate = 8_000_000; private var iFrameSeconds = 1f
    private var running = false; private var configSent = false; private var syncRequested = true
    private var frameNum = 0; private var sinceKey = 0; private var idrId = 0
    private val slots = arrayOfNulls<ByteBuffer>(8)
    private val busy = BooleanArray(slots.size)
    /** Frames turned into access units since start (for tests). */
    @Volatile var framesEncoded = 0; private set

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        this.name = name
    }

    @Implementation
    fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        PhoneDevices.encoderFault(name, PhoneDevices.Stage.CONFIGURE)
        fun num(key: String) = if (format.containsKey(key)) format.getNumber(key) else null
        width = num(MediaFormat.KEY_WIDTH)?.toInt() ?: width
        height = num(MediaFormat.KEY_HEIGHT)?.toInt() ?: height
        fps = num(MediaFormat.KEY_FRAME_RATE)?.toInt()?.coerceAtLeast(1) ?: 30
        bitrate = num(MediaFormat.KEY_BIT_RATE)?.toInt() ?: bitrate
        iFrameSeconds = num(MediaFormat.KEY_I_FRAME_INTERVAL)?.toFloat() ?: 1f
        reflector(Real::class.java, codec).configure(format, surface, crypto, flags)
    }

    @Implementation
    fun createInputSurface(): Surface = synchronized(this) {
        surfaceMode = true
        surface ?: Surface().also { surface = it; bySurface[it] = this }
    }

    @Implementation
    override fun native_start() {
        PhoneDevices.encoderFault(name, PhoneDevices.Stage.START)
        if (!surfaceMode) return super.native_start()
        synchronized(this) {
            running = true; configSent = false; syncRequested = true; sinceKey = 0; framesEncoded = 0
            busy.fill(false)
        }
        val (sps, pps) = AnnexB.parameterSets(width, height)
        post(CB_FORMAT, 0, hashMapOf<String, Any>(
            MediaFormat.KEY_MIME to MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.KEY_WIDTH to width,
            MediaFormat.KEY_HEIGHT to height, "csd-0" to ByteBuffer.wrap(sps), "csd-1" to ByteBuffer.wrap(pps)))
    }

    /** After stop the input surface is abandoned: a restart needs configure and createInputSurface again. */
    @Implementation
    fun native_stop() = synchronized(this) {
        running = false
        surface?.let { bySurface.remove(it) }
        surface = null
    }

    @Implementation
    fun native_release() = native_stop()

    /** The private native behind setParameters(Bundle). */
    @Implementation
    fun setParameters(keys: Array<String>, values: Array<Any>) = synchronized(this) {
        keys.forEachIndexed { i, key ->
            when (key) {
                // Only the sync-frame and video-bitrate keys take effect; every other parameter is
                // ignored, whereas a real codec applies it.
                MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME -> syncRequested = true
                MediaCodec.PARAMETER_KEY_VIDEO_BITRATE -> bitrate = (values[i] as Number).toInt()
            }
        }
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? =
        if (!surfaceMode) super.getBuffer(input, index)
        else if (input) null else synchronized(this) { slots.getOrNull(index)?.takeIf { busy[index] } }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) = release(index)

    @Implementation
    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) = release(index)

    private fun release(index: Int) {
        if (!surfaceMode) return super.releaseOutputBuffer(index, false)
        synchronized(this) {
            check(index in slots.indices && busy[index]) { "output buffer $index is not owned by the client" }
            busy[index] = false; slots[index] = null
        }
    }

    /** One camera frame rendered into the input surface at [ptsUs]; dropped when the client holds every buffer. */
    fun frame(ptsUs: Long) {
        val out = ArrayList<Pair<ByteArray, MediaCodec.BufferInfo>>(2)
        synchronized(this) {
            if (!running) return
            PhoneDevices.encoderError(name)?.let { running = false; post(CB_ERROR, 0, it); return }
            if (!configSent) {
                val (sps, pps) = AnnexB.parameterSets(width, height)
                out += (sps + pps) to info(sps.size + pps.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                configSent = true
            }
            val period = if (iFrameSeconds <= 0f) 1 else Math.round(iFrameSeconds * fps).coerceAtLeast(1)
            val key = syncRequested || (iFrameSeconds >= 0f && sinceKey >= period)
            if (key) { syncRequested = false; sinceKey = 0; frameNum = 0; idrId = (idrId + 1) and 0xff }
            // Output size follows the bitrate, not the picture: 8_000_000 bps at 30 fps gives
            // 8_000_000 / 8 / 30 = 33_333 bytes, and a key frame gets three times that, 99_999,
            // always clamped to 32..400_000; a real encoder's sizes vary with image content.
            val size = (bitrate / 8 / fps * (if (key) 3 else 1)).coerceIn(32, 400_000)
            val au = AnnexB.slice(key, frameNum, idrId, size, framesEncoded)
            out += au to info(au.size, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            sinceKey++; frameNum = (frameNum + 1) and 15; framesEncoded++
        }
        for ((bytes, info) in out) {
            val index = synchronized(this) {
                val free = busy.indexOfFirst { !it }
                // When the client holds all eight output buffers, this unit and any after it in
                // the same frame are dropped, whereas a real encoder keeps its output until a
                // buffer is released.
                if (!running || free < 0) return
                busy[free] = true
                slots[free] = ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }
                free
            }
            post(CB_OUTPUT, index, info)
        }
    }

    private fun info(size: Int, pts: Long, flags: Int) = MediaCodec.BufferInfo().apply { set(0, size, pts, flags) }

    private fun post(what: Int, arg: Int, obj: Any) = ReflectionHelpers.callInstanceMethod<Unit>(
        MediaCodec::class.java, codec, "postEventFromNative",
        ClassParameter.from(Int::class.javaPrimitiveType, 1), ClassParameter.from(Int::class.javaPrimitiveType, what),
        ClassParameter.from(Int::class.javaPrimitiveType, arg), ClassParameter.from(Any::class.java, obj))

    @ForType(MediaCodec::class)
    private interface Real {
        @Direct fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int)
    }

    companion object {
        private const val CB_OUTPUT = 2
        private const val CB_ERROR = 3
        private const val CB_FORMAT = 4
        /** Encoder input surfaces handed out and not yet released. */
        internal val bySurface = ConcurrentHashMap<Surface, StubMediaCodec>()
    }
}

/** Annex-B H.264 units: a real SPS/PPS for the configured size; slices carry a real header and filler data. */
internal object AnnexB {
    private class Bits {
        private val out = java.io.ByteArrayOutputStream(); private var cur = 0; private var n = 0
        fun u(bits: Int, v: Int) { for (i in bits - 1 downTo 0) { cur = (cur shl 1) or ((v shr i) and 1); if (++n == 8) { out.write(cur); cur = 0; n = 0 } } }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun trailing(): ByteArray { u(1, 1); while (n != 0) u(1, 0); return out.toByteArray() }
        fun aligned(): ByteArray { while (n != 0) u(1, 1); return out.toByteArray() }
    }

    /** Start code, header byte, then the payload with emulation-prevention bytes. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream(rbsp.size + 8)
        out.write(byteArrayOf(0, 0, 0, 1, header.toByte())); var zeros = 0
        for (b in rbsp) {
            if (zeros >= 2 && (b.toInt() and 0xff) <= 3) { out.write(3); zeros = 0 }
            out.write(b.toInt()); zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    fun parameterSets(width: Int, height: Int): Pair<ByteArray, ByteArray> {
        val mbw = (width + 15) / 16; val mbh = (height + 15) / 16
        val level = when { width * height > 1920 * 1088 -> 51; width * height > 1280 * 720 -> 42; else -> 31 }
        val sps = Bits().apply {
            u(8, 66); u(8, 0xC0); u(8, level); ue(0); ue(0); ue(2); ue(1); u(1, 0); ue(mbw - 1); ue(mbh - 1)
            u(1, 1); u(1, 1)
            val crop = mbw * 16 != width || mbh * 16 != height
            u(1, if (crop) 1 else 0)
            if (crop) { ue(0); ue((mbw * 16 - width) / 2); ue(0); ue((mbh * 16 - height) / 2) }
            u(1, 0)
        }.trailing()
        val pps = Bits().apply { ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0); se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0) }.trailing()
        return nal(0x67, sps) to nal(0x68, pps)
    }

    fun slice(idr: Boolean, frameNum: Int, idrId: Int, size: Int, seed: Int): ByteArray {
        val header = Bits().apply {
            ue(0); ue(if (idr) 7 else 5); ue(0); u(4, frameNum)
            if (idr) ue(idrId) else u(1, 0)
            if (idr) { u(1, 0); u(1, 0) } else u(1, 0)
            se(0); ue(0); se(0); se(0)
        }.aligned()
        // Filler never contains a zero byte, so no start code can appear inside it.
        val body = ByteArray(size) { ((it * 31 + seed) % 255 + 1).toByte() }
        return nal(if (idr) 0x65 else 0x41, header + body)
    }
}
