package app.belvito.camera.ui

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes a QR code from the luminance plane of a camera frame, or returns null
 * when none is found.
 */
internal class PairingFrameDecoder {
    /**
     * One reader is reused for every frame. reset() in finally clears its state after each
     * attempt, hit or miss.
     */
    private val reader = QRCodeReader()

    fun decode(frame: ByteArray, width: Int, height: Int): String? {
        try {
            // frame must start with a full width*height luminance plane, for example 307200 bytes
            // for 640x480. The crop covers the whole frame and is not mirrored.
            val source = PlanarYUVLuminanceSource(
                frame, width, height, 0, 0, width, height, false,
            )
            return reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (error: ReaderException) {
            return null
        } finally {
            reader.reset()
        }
    }
}
