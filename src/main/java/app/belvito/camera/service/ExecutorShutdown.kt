/*
 * Stops an executor and blocks until it terminates; an interrupt during the wait forces
 * shutdownNow once, and the interrupt flag is set again before returning.
 */
package app.belvito.camera.service

import android.os.Build

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

public object ExecutorShutdown {
  public fun shutdownAndAwait(service: ExecutorService): Unit {
    // The common ForkJoinPool is returned from untouched when SDK_INT is above M.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && service === ForkJoinPool.commonPool()) {
      return
    }
    var terminated: Boolean = service.isTerminated()
    if (!terminated) {
      service.shutdown()
      var interrupted: Boolean = false
      // Loops until terminated, since each wait is capped at one day.
      while (!terminated) {
        try {
          terminated = service.awaitTermination(1L, TimeUnit.DAYS)
        } catch (e: InterruptedException) {
          if (!interrupted) {
            service.shutdownNow()
            interrupted = true
          }
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt()
      }
    }
  }
}
