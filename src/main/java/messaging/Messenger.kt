package messaging

import java.nio.ByteBuffer

/** The engine's binary messenger: one handler per channel name, answering through its reply. */
interface Messenger {
  /**
   * The handler answers through the reply; the tests read a null reply as not implemented.
   */
  fun setMessageHandler(channel: String, handler: (ByteBuffer, (ByteBuffer?) -> Unit) -> Unit)
}
