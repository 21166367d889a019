/*
 * Releases a resource according to its type: AutoCloseable first, then executors, then Android
 * types that use recycle or release; anything else ends in IllegalArgumentException.
 */
package app.belvito.camera.service

import android.content.ContentProviderClient
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService

public object ResourceCloser {
  public fun closeResource(resource: Any): Unit {
    // Checked first, so an object that is also one of the types below is closed here rather than
    // released.
    if (resource is AutoCloseable) {
      resource.close()
      return
    }
    if (resource is ExecutorService) {
      // Blocks the caller until the executor terminates.
      ExecutorShutdown.shutdownAndAwait(resource)
      return
    }
    if (resource is TypedArray) {
      resource.recycle()
      return
    }
    if (resource is MediaMetadataRetriever) {
      resource.release()
      return
    }
    if (resource is MediaDrm) {
      resource.release()
      return
    }
    if (resource is DrmManagerClient) {
      resource.release()
      return
    }
    if (resource is ContentProviderClient) {
      resource.release()
      return
    }
    IllegalArgumentThrower.throwIllegalArgument(resource)
  }
}
