// Stand-in for the Flutter engine's side of the binary messenger: it keeps the handler of each
// channel and sends it encoded messages, as the engine does with the framework's calls.
package stubs

import java.nio.ByteBuffer
import messaging.Messenger

class EngineMessenger : Messenger {
  private val handlers = HashMap<String, (ByteBuffer, (ByteBuffer?) -> Unit) -> Unit>()

  override fun setMessageHandler(channel: String, handler: (ByteBuffer, (ByteBuffer?) -> Unit) -> Unit) {
    handlers[channel] = handler
  }

  /** Sends [message] on [channel]; [reply] gets the answer, if any comes. */
  fun send(channel: String, message: ByteBuffer, reply: (ByteBuffer?) -> Unit) = handlers.getValue(channel)(message, reply)
}
