/*
 * Throwing helpers for states the callers treat as impossible or illegal, and coroutine launchers
 * that start a task in a scope or block until it returns.
 */
package runtime

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

object Errors {
  fun unreachable(): Nothing = throw NoWhenBranchMatchedException()

  fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

/** Runs the update tasks; a null context or start takes the default. */
object Launcher {
  /**
   * An empty context adds nothing, so the task runs in the scope's own context.
   */
  fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, task: suspend CoroutineScope.() -> Unit, flags: Int) =
    scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, task)

  fun <T> runBlocking(task: suspend CoroutineScope.() -> T) = kotlinx.coroutines.runBlocking(block = task)
}
