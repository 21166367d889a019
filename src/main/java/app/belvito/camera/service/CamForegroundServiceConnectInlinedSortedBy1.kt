package app.belvito.camera.service

import app.belvito.camera.camera.LensInfo
import app.belvito.camera.settings.CamSettings

internal class CamForegroundServiceConnectInlinedSortedBy1<T>(private val settings: CamSettings) : Comparator<T> {
    public override fun compare(a: T, b: T): Int {
        // false sorts before true, so the preferred lens orders first; all other lenses compare
        // equal.
        return compareValues((a as LensInfo).index != settings.preferredLensIndex, (b as
                LensInfo).index != settings.preferredLensIndex)
    }
}
