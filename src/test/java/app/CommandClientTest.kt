/*
 * Checks that command-client callbacks reach the engine's flows. It covers a live command server's
 * status and logs, then direct calls with null, empty and normal groups, connection events and
 * clash modes, and how disconnects change the client state.
 */
package app

import app.bridge.ChannelHandler
import app.ralsavo.CommandSession
import app.ralsavo.RalsavoEngine
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Connection
import io.nekohasekai.libbox.ConnectionEvent
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StringIterator
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandClientTest {
  private val engine = RalsavoEngine(app)

  /**
   * Each collector runs in the engine's scope and appends values as they arrive; a shared flow
   * gives a late collector only its replay.
   */
  private fun received(flow: SharedFlow<Any?>) = ArrayList<Any?>().also { values -> engine.scope.launch { flow.collect { values.add(it) } } }

  @Test
  fun statusAndLogsReachTheFlows() {
    val stats = received(engine.stats)
    val logs = received(engine.logs)
    // Lets the collectors subscribe before anything is emitted.
    idleUntil()
    val server = CommandServer(BoxService("{}").apply { start() })
    engine.callback.onStarted()
    idleUntil { logs.isNotEmpty() }
    // The client state should be 2 once the started server has been reached.
    assertEquals(2, engine.clientState.current())
    assertSame(engine.commandSession!!.lastStatus, stats.single())
    assertEquals(listOf("info", "started with 0 outbounds"), ((logs.single() as List<*>).single() as Map<*, *>).let { listOf(it["level"], it["message"]) })
    server.close()
  }

  @Test
  fun nullEmptyGroupsConnectionsModesAndDisconnect() {
    val events = received(engine.events)
    val groups = received(engine.groups)
    val connections = received(engine.connections)
    val stats = received(engine.stats)
    idleUntil()
    // Assigned to the engine so that a groups update also lands in this session.
    val session = CommandSession(ChannelHandler(0, engine))
    engine.commandSession = session
    val client = ChannelHandler(0, session)
    // Null status, null groups and a null mode emit nothing, as the later counts show; neither
    // does the event with an empty id and no connection.
    client.writeStatus(null)
    client.writeGroups(null)
    client.updateClashMode(null)
    client.writeConnectionEvents(ConnectionEvents(listOf(ConnectionEvent(""))))
    client.writeGroups(OutboundGroupIterator(emptyList()))
    val open = Connection("a", closedAt = 5, chainList = listOf("proxy", "direct"))
    client.writeConnectionEvents(ConnectionEvents(listOf(ConnectionEvent("a", connection = open), ConnectionEvent("b", 9, 1, 2))))
    // A null current mode is reported as the empty string alongside the modes.
    client.initializeClashMode(StringIterator(listOf("Rule", "Global")), null)
    client.updateClashMode("Global")
    idleUntil()
    assertEquals(listOf(emptyList<Any>()), groups)
    assertSame(groups.single(), session.groups)
    val (first, second) = connections.single() as List<*>
    // A chain list is joined with an arrow, so proxy then direct reads "proxy → direct".
    assertEquals(listOf("proxy \u2192 direct", 5L), (first as Map<*, *>).let { listOf(it["chain"], it["closedAt"]) })
    // An event without a connection maps to its id, close time and the two byte totals.
    assertEquals(mapOf("id" to "b", "closedAt" to 9L, "uplinkTotalBytes" to 1L, "downlinkTotalBytes" to 2L), second)
    assertEquals(listOf(mapOf("modes" to listOf("Rule", "Global"), "currentMode" to ""), mapOf("currentMode" to "Global")), events)
    assertEquals(0, stats.size)
    client.connected()
    // A disconnect with no message resets the state to 0, while one with a message leaves a forced
    // state of 3 as it is.
    client.disconnected(null)
    assertEquals(0, engine.clientState.current())
    engine.clientState.updateState(null, 3)
    client.disconnected("closed")
    assertEquals(3, engine.clientState.current())
  }
}
