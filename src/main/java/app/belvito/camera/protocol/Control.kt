/*
 * Holds one complete set of camera control values, with a default for every field.
 */
package app.belvito.camera.protocol

/**
 * Because all fields default (flags 0b0111, zoom 1f), Control() is usable alone and copy() changes
 * single values.
 */
data class Control(
    val flags: Int = 0b0111,
    val comp: Int = 0,
    val iso: Int = 100,
    val shutterNs: Long = 10_000_000L,
    val kelvin: Int = 5500,
    val focus: Float = 0f,
    val zoom: Float = 1f,
    val lens: Int = 0,
    val profile: Profile = Profile(),
    val controlSeq: Int = 0,
    val zoomSession: Long = 0,
)
