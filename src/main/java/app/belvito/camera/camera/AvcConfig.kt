/*
 * Accumulates H.264 or HEVC parameter-set NAL units from Annex-B encoder output and exposes them
 * joined as codec config bytes. Each add call scans its buffer and keeps the latest copy of each
 * set. It rebuilds bytes only after every required set has been seen, so bytes stays empty until
 * then.
 */
package app.belvito.camera.camera

import app.belvito.camera.transport.normalizeAvc
import java.nio.ByteBuffer

internal class AvcConfig(private val hevc: Boolean = false) {
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var vps: ByteArray? = null
    var bytes = ByteArray(0)
        private set

    /** Collects SPS/PPS (and VPS for HEVC) NAL units from Annex-B data into the codec config bytes. */
    fun add(buffer: ByteBuffer) {
        val data = ByteArray(buffer.remaining())
        // Reading through a duplicate leaves the caller's buffer position unchanged.
        buffer.duplicate().get(data)
        if (!normalizeAvc(data, 0, data.size)) return
        var index = 0
        while (index < data.size) {
            val prefix = startCodeLength(data, index)
            // Stops when there is no start code here, or when one ends the data with no header
            // byte after it.
            if (prefix == 0 || index + prefix == data.size) break
            var end = index + prefix + 1
            // The unit runs until the next start code or the end of data. The search starts one
            // past the header byte.
            while (end < data.size && startCodeLength(data, end) == 0) end++
            val header = data[index + prefix].toInt() and 0xff
            // HEVC keeps the type in bits 1 to 6 of the header, so 0x40 gives 32 (VPS). H.264
            // keeps it in the low five bits, so 0x67 gives 7 (SPS).
            val type = if (hevc) (header shr 1) and 0x3f else header and 0x1f
            // For H.264 the VPS branch is -1, which no masked type can equal.
            when (type) {
                (if (hevc) 32 else -1) -> vps = data.copyOfRange(index, end)
                (if (hevc) 33 else 7) -> sps = data.copyOfRange(index, end)
                (if (hevc) 34 else 8) -> pps = data.copyOfRange(index, end)
            }
            index = end
        }
        val currentSps = sps ?: return
        val currentPps = pps ?: return
        if (hevc && vps == null) return
        // Stored units keep their start codes, so bytes is Annex-B data in the order VPS, SPS,
        // PPS.
        bytes = if (hevc) requireNotNull(vps) + currentSps + currentPps else currentSps + currentPps
    }

    /** Length of the Annex-B start code at [index], or 0 if there is none. */
    private fun startCodeLength(data: ByteArray, index: Int) = when {
        index + 2 < data.size && data[index].toInt() == 0 && data[index + 1].toInt() == 0 && data[index + 2].toInt() == 1 -> 3
        index + 3 < data.size && data[index].toInt() == 0 && data[index + 1].toInt() == 0 && data[index + 2].toInt() == 0 && data[index + 3].toInt() == 1 -> 4
        else -> 0
    }
    val parameterSets: String
        get() = "sps=${sps != null} pps=${pps != null} vps=${vps != null} configBytes=${bytes.size}"
}
