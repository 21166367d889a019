/*
 * Pairs a chosen mode with the profile clamped to fit it.
 */
package app.belvito.camera.camera

import app.belvito.camera.protocol.Profile

internal data class Choice(val mode: Mode, val profile: Profile)
