package app.belvito.camera.service

import android.hardware.camera2.CameraManager

import app.belvito.camera.camera.LensCatalog
import app.belvito.camera.camera.LensInfo

// Reads the available lenses; any failure is returned as a failed Result.
internal fun probeLenses(manager: CameraManager): Result<List<LensInfo>> = runCatching {
    // Any exception from the probe becomes Result.failure instead of propagating.
    LensCatalog(manager).probe()
}
