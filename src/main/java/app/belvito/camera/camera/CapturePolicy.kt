/*
 * Picks a capture mode for a target profile and decides how a profile change is applied: choose
 * ranks the modes that fit the target with modePreference and clamps the profile to the winner.
 */
package app.belvito.camera.camera

import android.media.MediaFormat
import app.belvito.camera.protocol.Profile

internal fun captureChange(
    previous: Profile?,
    next: Profile,
    sameEncoderAndLens: Boolean,
): CaptureChange = when {
    // No previous profile, a different encoder or lens, or a changed size or frame rate needs a
    // full restart.
    previous == null || !sameEncoderAndLens ||
            previous.width != next.width ||
            previous.height != next.height ||
            previous.fps != next.fps -> CaptureChange.Restart
    previous.bitrateKbps != next.bitrateKbps -> CaptureChange.Bitrate
    else -> CaptureChange.None
}

// Orders modes from most to least preferred.
internal fun modePreference(fps: Int, selectedSize: CaptureSize?): Comparator<Mode> =
    compareBy<Mode>(
        // An explicitly requested recording size is ranked before the hardware preference.
        { selectedSize?.matches(it) == true },
        // Hardware encoding is preferred over software.
        { !it.software },
        { it.width * 9 == it.height * 16 },
        { it.width * it.height },
        { minOf(it.fpsMax, fps) },
        { it.mime == MediaFormat.MIMETYPE_VIDEO_AVC },
        { it.fpsMin },
    ).reversed()

internal fun choose(
    modes: List<Mode>,
    target: Profile,
    selectedSize: CaptureSize? = null,
): Choice {
    val adaptive = modes.filter {
        it.width <= target.width && it.height <= target.height && it.fpsMin <= target.fps
    }
    // The reversed comparator makes the minimum the most preferred mode; no fitting mode throws
    // IllegalArgumentException.
    val mode = requireNotNull(adaptive.minWithOrNull(modePreference(target.fps, selectedSize))) {
        "This lens has no capture mode within the selected profile"
    }
    // E.g. 60 fps requested on a 30 fps mode gives 30; bitrate is clamped into the mode's range.
    return Choice(mode, Profile(
        mode.width,
        mode.height,
        minOf(mode.fpsMax, target.fps),
        target.bitrateKbps.coerceIn(mode.minBitrate, mode.maxBitrate),
    ))
}
