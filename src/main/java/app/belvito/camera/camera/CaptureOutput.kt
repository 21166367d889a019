package app.belvito.camera.camera

import android.view.Surface
import app.belvito.camera.protocol.Control
import app.belvito.camera.protocol.Profile
import java.nio.ByteBuffer

/**
 * Only previewRejected and zoomApplied have default bodies; implementers must supply starting,
 * live, frame and error.
 */
interface CaptureOutput {
    fun starting(lens: LensInfo)
    fun live(profile: Profile, lens: LensInfo, requestedSize: CaptureSize?)
    fun frame(data: ByteBuffer, pts: Long, flags: Int, profile: Profile, lens: LensInfo)
    fun error(message: String, disconnected: Boolean)
    /** The preview [surface] was rejected. Does nothing by default. */
    fun previewRejected(surface: Surface) {}
    /** Hardware zoom [ratio] was applied on [lens]. Does nothing by default. */
    fun zoomApplied(lens: Int, ratio: Float, control: Control) {}
}
