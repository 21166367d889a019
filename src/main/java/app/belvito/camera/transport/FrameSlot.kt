/*
 * Holds one outgoing video message. fill writes a 36-byte header and metadata, then the access
 * unit, into a reusable buffer that grows for larger frames. size marks how many bytes are valid.
 */
package app.belvito.camera.transport

import app.belvito.camera.protocol.Kind
import app.belvito.camera.protocol.Profile
import app.belvito.camera.protocol.Wire
import java.nio.ByteBuffer

class FrameSlot {
    var bytes = ByteArray(262144)
    private var writer = Wire.view(bytes)
    var size = 0
    var flags = 0

    fun fill(
        data: ByteBuffer,
        pts: Long,
        sequence: Int,
        flags: Int,
        profile: Profile,
        rotation: Int,
        lens: Int,
    ): Boolean {
        val accessSize = data.remaining()
        // Rejects empty units and any of 8388585 bytes or more. A false result makes FrameQueue
        // free the slot and request a keyframe.
        if (accessSize < 1 || accessSize >= 8388585) return false
        // Message header and frame metadata precede the access unit.
        val needed = 36 + accessSize
        if (needed > bytes.size) {
            bytes = ByteArray(needed)
            writer = Wire.view(bytes)
        }
        writer.clear()
        Wire.header(writer, Kind.VideoFrame, accessSize + Wire.VIDEO_PREFIX)
        writer.putLong(pts).putInt(sequence).putInt(flags)
        writer.putShort(profile.width.toShort()).putShort(profile.height.toShort())
        writer.putShort(rotation.toShort()).putShort(lens.toShort())
        writer.put(data)
        size = needed
        this.flags = flags
        // Length-prefixed units are rewritten in place to start codes. A payload in neither form
        // makes fill return false.
        return normalizeAvc(bytes, 36, needed)
    }

}
