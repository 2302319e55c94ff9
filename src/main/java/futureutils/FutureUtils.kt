/*
 * Callbacks for a future's outcome, and one shared future already completed with null that callers
 * can return instead of making a new one.
 */
package futureutils

import futures.PendingFuture
import java.util.concurrent.CompletableFuture

interface FutureCallback {
  fun onSuccess(result: Any?)
  fun onFailure(error: Throwable)
}

object ImmediateFuture {
  /** A future already completed with null. */
  @JvmField
  val EMPTY: PendingFuture = CompletableFuture.completedFuture(null)
}
