/*
 * Installs a simulated camera set under Robolectric and checks that LensCatalog.probe gives every
 * lens a unique index and a label. Each label is its focal length relative to the main lens facing
 * the same way. By the expected labels, the installed cameras 0 and 1 are the main rear and front
 * lenses. The test adds two rear lenses at 2.2 and 13.1 mm and a second front lens.
 */
package app.belvito.camera.rules

import android.hardware.camera2.CameraManager
import app.belvito.camera.camera.LensCatalog
import app.belvito.camera.stubs.PhoneDevices
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LensCatalogTest {
    @Test fun lensesAreLabelledByFocalLengthAgainstTheMainLensOfTheirFacing() {
        val app = RuntimeEnvironment.getApplication()
        PhoneDevices.install(app)
        PhoneDevices.addCamera(app, "2", rear = true, focal = 2.2f)
        PhoneDevices.addCamera(app, "3", rear = true, focal = 13.1f)
        // A second front lens like the first: the two short labels would be the same.
        PhoneDevices.addCamera(app, "4", rear = false, focal = 2.9f)
        // Keying the results by camera ID makes each expectation independent of the order probe
        // returns them in.
        val lenses = LensCatalog(app.getSystemService(CameraManager::class.java)!!).probe().associateBy { it.cameraId }
        // The five cameras get the indexes 0 to 4, with none repeated.
        assertEquals(listOf(0, 1, 2, 3, 4), lenses.values.map { it.index }.sorted())
        fun labels(id: String) = lenses.getValue(id).let { Triple(it.name, it.shortLabel, it.baseMagnification) }
        assertEquals(Triple("Rear main · 1×", "1×", 1f), labels("0"))
        assertEquals(Triple("Rear ultrawide · 0.5×", "0.5×", 0.5f), labels("2"))
        // Measured against the installed main rear lens, the 2.2 mm and 13.1 mm lenses come out as
        // 0.5× and 3×.
        assertEquals(Triple("Rear telephoto · 3×", "3×", 3f), labels("3"))
        // Both front lenses are 1×, so each full name gets its camera ID, and the short label
        // shows the ID instead of the magnification.
        assertEquals(Triple("Front · 1× (ID 1)", "Front · 1", 1f), labels("1"))
        assertEquals(Triple("Front · 1× (ID 4)", "Front · 4", 1f), labels("4"))
    }
}
