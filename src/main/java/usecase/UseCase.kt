package usecase

import app.bridge.ChannelHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** What a use case is started for. */
class UseCaseHost

enum class UseCaseState { PENDING, CREATING, CREATED }

class PendingTask {
  /**
   * Volatile so a done flag set on one thread is seen on others.
   */
  @Volatile
  var done = false
}

/** The state machine of a use-case start: each resume runs its handler again at [label]. */
class StartContinuation(val handler: ChannelHandler, val completion: Continuation<Any?>) : Continuation<Any?> {
  var label = 0
  var result: Any? = null

  override val context get() = completion.context

  override fun resumeWith(result: Result<Any?>) {
    this.result = result
    // The high bit marks a resume, so the handler continues from label instead of starting afresh.
    label = label or Int.MIN_VALUE
    val outcome = runCatching { handler.resumeCoroutine(this) }
    // A suspended handler resumes this again later; otherwise its result or its failure completes
    // the caller.
    if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion.resumeWith(outcome)
  }
}
