package ralsavo

import app.ralsavo.RalsavoEngine
import kotlinx.coroutines.CoroutineScope

/** Puts a list on the engine's flow of its kind: 0 connections, 1 groups (kept in the session too), 2 logs. */
class ListUpdateTask(val manager: RalsavoEngine, val list: List<Any>, completion: Any?, val kind: Int) : suspend (CoroutineScope) -> Unit {
  /**
   * Any kind other than 0 or 1 goes to the log flow.
   */
  override suspend fun invoke(scope: CoroutineScope) = when (kind) {
    0 -> manager.connectionsFlow.emit(list)
    1 -> {
      // The session copy is set before emitting, so collectors already find it updated; with no
      // session, only the flow gets the list.
      manager.commandSession?.groups = list
      manager.groupsFlow.emit(list)
    }
    else -> manager.logFlow.emit(list)
  }
}

/** Puts the current clash mode on the engine's events. */
class ModeUpdateTask(val manager: RalsavoEngine, val mode: String, completion: Any?, val kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = manager.eventFlow.emit(mapOf("currentMode" to mode))
}
