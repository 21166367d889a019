// Stand-in for the phone's legacy (android.hardware.Camera) camera as the QR scanner uses it: preview
// frames that a caller supplies reach the buffer callback on the thread that set it, one queued
// buffer per frame.
@file:Suppress("DEPRECATION")

package app.belvito.camera.stubs

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

@Implements(Camera::class)
class StubQrCamera : ShadowCamera() {
    private val queued = ArrayDeque<ByteArray>()
    private var handler: Handler? = null
    private var callback: Camera.PreviewCallback? = null

    @Implementation
    override fun setPreviewCallbackWithBuffer(cb: Camera.PreviewCallback?) {
        super.setPreviewCallbackWithBuffer(cb)
        synchronized(this) {
            callback = cb
            handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
            current = if (cb != null) this else current.takeUnless { it === this }
        }
    }

    @Implementation
    override fun addCallbackBuffer(buffer: ByteArray) {
        super.addCallbackBuffer(buffer)
        synchronized(this) { queued.add(buffer) }
    }

    @Implementation
    override fun release() {
        synchronized(this) { callback = null; queued.clear(); if (current === this) current = null }
        super.release()
    }

    /** Fits the [width]x[height] NV21 frame centred into the preview size and delivers it; false when nothing takes it. */
    internal fun feed(nv21: ByteArray, width: Int, height: Int): Boolean {
        val size = parameters.previewSize
        val (pw, ph) = size.width to size.height
        val (cb, h, buf) = synchronized(this) {
            val cb = callback ?: return false
            if (!isPreviewing) return false
            Triple(cb, handler!!, queued.poll() ?: return false)
        }
        if (buf.size < pw * ph * 3 / 2) return false
        buf.fill(0xFF.toByte(), 0, pw * ph)                 // white luma outside the supplied frame
        buf.fill(128.toByte(), pw * ph, pw * ph * 3 / 2)     // neutral chroma
        val x0 = (pw - width) / 2; val y0 = (ph - height) / 2
        for (y in 0 until height) {
            val ty = y + y0; if (ty !in 0 until ph) continue
            for (x in 0 until width) { val tx = x + x0; if (tx in 0 until pw) buf[ty * pw + tx] = nv21[y * width + x] }
        }
        val camera = realCamera()
        return h.post { cb.onPreviewFrame(buf, camera) }
    }

    private fun realCamera(): Camera = org.robolectric.util.ReflectionHelpers.getField(this, "realCamera")

    companion object {
        /** The camera whose preview callback is set, if any. */
        @Volatile internal var current: StubQrCamera? = null
    }
}
