// Stand-in for libbox, the outside proxy engine that no registry serves: only what the project calls of it.
// The box runs no proxy; it checks its JSON config and keeps its log, and the command client reaches
// the running command server in this process instead of over its local socket.
package io.nekohasekai.libbox

import java.io.IOException
import org.json.JSONObject

interface CommandClientHandler {
  fun clearLogs()
  fun connected()
  fun disconnected(s2: String?)
  fun initializeClashMode(iterator: StringIterator?, s2: String?)
  fun setDefaultLogLevel(level: Int)
  fun updateClashMode(s2: String?)
  fun writeConnectionEvents(events: ConnectionEvents?)
  fun writeLogs(iterator: LogIterator?)
  fun writeGroups(iterator: OutboundGroupIterator?)
  fun writeOutbounds(iterator: OutboundGroupItemIterator?)
  fun writeStatus(message: StatusMessage?)
}

interface LocalDNSTransport {
  fun raw(): Boolean
  fun lookup(context: ExchangeContext, s2: String, s3: String)
  fun exchange(context: ExchangeContext, bs: ByteArray)
}

/** A DNS exchange's outcome, as the transport hands it back. */
class ExchangeContext {
  var error = 0
  var addresses: String? = null
  var answer: ByteArray? = null

  fun errorCode(code: Int) { error = code }
  fun success(addresses: String) { this.addresses = addresses }
  fun rawSuccess(answer: ByteArray) { this.answer = answer }
}

open class Items<T>(list: List<T>) {
  private val items = list.iterator()
  fun hasNext() = items.hasNext()
  fun next(): T = items.next()
}

class StringIterator(list: List<String>) : Items<String>(list)
class LogIterator(list: List<LogEntry>) : Items<LogEntry>(list)
class ConnectionEventIterator(list: List<ConnectionEvent>) : Items<ConnectionEvent>(list)
class OutboundGroupIterator(list: List<OutboundGroup>) : Items<OutboundGroup>(list)
class OutboundGroupItemIterator(list: List<OutboundGroupItem>) : Items<OutboundGroupItem>(list)

class LogEntry(val level: Int, val message: String)

class StatusMessage(
  val uplink: Long = 0, val downlink: Long = 0, val uplinkTotal: Long = 0, val downlinkTotal: Long = 0,
  val memory: Long = 0, val goroutines: Int = 0, val connectionsIn: Int = 0, val connectionsOut: Int = 0,
)

class Connection(
  private val identifier: String, val inbound: String = "", val inboundType: String = "", val ipVersion: Int = 4,
  val network: String = "", val source: String = "", val destination: String = "", val domain: String = "",
  val protocol: String = "", val outbound: String = "", val outboundType: String = "", val createdAt: Long = 0,
  val uplinkTotal: Long = 0, val downlinkTotal: Long = 0, val rule: String = "", val closedAt: Long = 0,
  private val chainList: List<String> = emptyList(),
) {
  fun getID() = identifier
  fun chain() = StringIterator(chainList)
}

class ConnectionEvent(val id: String, val closedAt: Long = 0, val uplinkDelta: Long = 0, val downlinkDelta: Long = 0, private val connection: Connection? = null) {
  fun getConnection() = connection
}

class ConnectionEvents(private val events: List<ConnectionEvent>) {
  fun iterator() = ConnectionEventIterator(events)
}

class OutboundGroup(private val tag: String, private val type: String, val selectable: Boolean, private val selected: String, val isExpand: Boolean, private val items: List<OutboundGroupItem>) {
  fun getTag() = tag
  fun getType() = type
  fun getSelected() = selected
  fun getItems() = OutboundGroupItemIterator(items)
}

class OutboundGroupItem(val tag: String, val type: String, val urlTestDelay: Int, val urlTestTime: Long)

object Libbox {
  /** The options that libbox was last set up with. */
  var options: SetupOptions? = null

  fun setup(options: SetupOptions) { this.options = options }

  fun reloadSetupOptions(options: SetupOptions) {
    checkNotNull(this.options) { "libbox is not set up" }
    this.options = options
  }
}

/** The box that runs a config: an invalid config throws its error. */
class BoxService(config: String) {
  val config = JSONObject(config)
  val logs = ArrayList<LogEntry>()
  var running = false

  fun start() {
    running = true
    logs.add(LogEntry(2, "started with ${config.optJSONArray("outbounds")?.length() ?: 0} outbounds"))
  }

  fun close() {
    running = false
  }
}

/** The command server of the running box; the command client reaches it. */
class CommandServer(var service: BoxService?) {
  companion object {
    @Volatile
    var current: CommandServer? = null
  }

  init {
    current = this
  }

  fun close() {
    if (current === this) current = null
  }
}

/** Connects to the command server and reports the box's status and log to [handler]. */
class CommandClient(val handler: CommandClientHandler) {
  fun connect() {
    val box = CommandServer.current?.service ?: throw IOException("command server is not running")
    handler.connected()
    val runtime = Runtime.getRuntime()
    handler.writeStatus(StatusMessage(memory = runtime.totalMemory() - runtime.freeMemory(), goroutines = Thread.activeCount()))
    handler.writeLogs(LogIterator(box.logs.toList()))
  }

  fun disconnect() = handler.disconnected("closed")
}
