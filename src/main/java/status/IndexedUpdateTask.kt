package status

import app.ralsavo.RalsavoEngine
import kotlinx.coroutines.CoroutineScope

/** Puts a status on the engine's stats, and its traffic figures on its traffic. */
class IndexedUpdateTask(val manager: RalsavoEngine, val status: Map<String, Any?>, completion: Any?, val kind: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    manager.statsFlow.emit(status)
    // Stats get the whole map first; traffic gets only the two rate keys and the two byte totals.
    manager.trafficFlow.emit(status.filterKeys { it == "uplinkBps" || it == "downlinkBps" || it == "uplinkTotalBytes" || it == "downlinkTotalBytes" })
  }
}
