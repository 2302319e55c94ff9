package app.ralsavo

import app.bridge.ChannelHandler
import io.nekohasekai.libbox.CommandClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A command-client session: the client, its coroutines, the latest groups and status, and the handler over the engine. */
class CommandSession(val handler: ChannelHandler) {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the others. The work runs on
   * the IO dispatcher.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  var client: CommandClient? = null
  var groups: List<Any?> = emptyList()
  var lastStatus: Map<String, Any?>? = null
}
