/*
 * Zoom range and level; construction rejects non-positive min or out-of-range current.
 */
package app.belvito.camera.protocol

data class ZoomReport(
    val min: Float = 1f,
    val max: Float = 1f,
    val current: Float = 1f,
    val lastAppliedControlSeq: Int = 0,
) {
    init {
        require(min > 0f && max.isFinite() && min <= current && current <= max)
    }
}
