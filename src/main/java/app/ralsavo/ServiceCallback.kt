package app.ralsavo

import android.util.Log
import app.bridge.ChannelHandler
import io.nekohasekai.libbox.CommandClient
import kotlinx.coroutines.launch

/** How the services report a start to the engine. */
class ServiceCallback(val kind: Int, val engine: RalsavoEngine) {
  @Volatile
  var error: Throwable? = null

  /** The service runs: the engine is running and connects libbox's command client. */
  fun onStarted() {
    error = null
    engine.setState(2)
    // The session is on the engine before connect runs. A connect failure is only logged and
    // leaves the state at 2.
    val session = CommandSession(ChannelHandler(0, engine))
    val client = CommandClient(ChannelHandler(0, session))
    session.client = client
    engine.commandSession = session
    session.scope.launch {
      runCatching { client.connect() }.onFailure { Log.e("RalsavoEngine", "CommandClient failed to connect", it) }
    }
  }

  fun onFailed(e: Throwable) {
    error = e
    engine.setState(0)
  }
}
