/*
 * Runs a start in proxy mode and prints its result, the values collected from the stats and log
 * flows, and the state after stop. It then sends one spell-check call and one sensitive-content
 * call and prints each decoded reply.
 */
package app

import android.view.textservice.TextServicesManager
import app.bridge.ChannelHandler
import app.ralsavo.RalsavoEngine
import channel.PluginCall
import channel.StandardCodec
import host.ViewHost
import io.flutter.plugin.editing.SpellCheckPlugin
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.EngineMessenger

/** The start: does the hosts' part (Android runs the service, the engine sends the channel calls) and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun start() {
    val engine = RalsavoEngine(app)
    val received = ArrayList<Any?>()
    // The collectors start before the engine does, so early values are not missed.
    listOf(engine.stats, engine.logs).forEach { flow -> engine.scope.launch { flow.collect { received.add(it) } } }
    val (result, _) = startAndRunService(engine)
    // Waits for two values across both flows, in whatever order they come.
    idleUntil { received.size == 2 }
    println("start: $result, state: ${engine.state.value}")
    received.forEach { println("from the command client: $it") }
    engine.stop()
    println("after stop, state: ${engine.state.value}")

    val messenger = EngineMessenger()
    ChannelHandler(messenger, 2).target = SpellCheckPlugin(app.getSystemService(TextServicesManager::class.java)!!)
    ChannelHandler(messenger, 0).target = ViewHost(app)
    val calls = mapOf(
      "flutter/spellcheck" to PluginCall("SpellCheck.initiateSpellCheck", listOf("en-US", "Helo wrld")),
      "flutter/sensitivecontent" to PluginCall("SensitiveContent.isSupported", null),
    )
    for ((channel, call) in calls) {
      // The reply is assumed to be present and is decoded in the callback, printing as it arrives.
      messenger.send(channel, StandardCodec.INSTANCE.encodeMethodCall(call)) { println("$channel ${call.first}: ${StandardCodec.INSTANCE.decodeEnvelope(it!!)}") }
    }
  }
}
