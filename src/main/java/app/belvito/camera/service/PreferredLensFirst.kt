package app.belvito.camera.service

import app.belvito.camera.camera.LensInfo
import app.belvito.camera.settings.CamSettings

internal class PreferredLensFirst(private val settings: CamSettings) : Comparator<LensInfo> {
    public override fun compare(a: LensInfo, b: LensInfo): Int {
        // false sorts before true, so the preferred lens orders first; all other lenses compare
        // equal.
        return compareValues(a.index != settings.preferredLensIndex, b.index != settings.preferredLensIndex)
    }
}
