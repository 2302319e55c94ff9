/*
 * Starts the engine in proxy and VPN modes under Robolectric, running the requested service by
 * hand. It checks states, options, the notification, a reload, start failures, a start timeout, a
 * concurrent start and the stops.
 */
package app

import android.content.Intent
import app.ralsavo.MemoryLimit
import app.ralsavo.NotificationConfig
import app.ralsavo.RalsavoEngine
import app.ralsavo.StartConfig
import dev.amirzr.ralsavo.service.RalsavoProxyService
import dev.amirzr.ralsavo.service.RalsavoVPNService
import io.nekohasekai.libbox.Libbox
import java.time.Duration
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A start config in [mode] with libbox's [config]. */
fun startConfig(mode: String, config: String = "{\"outbounds\": [{\"type\": \"direct\", \"tag\": \"direct\"}]}") =
  StartConfig(config, mode, false, false, false, "exclude", emptyList(), NotificationConfig("Ralsavo", "Connected", false, true, "Stop"), false, MemoryLimit(true, 512, true))

/** Starts [engine] in [mode] and runs the service that it asked for, as Android does. */
fun startAndRunService(engine: RalsavoEngine, mode: String = "proxy", config: String? = null): Pair<Result<Unit>, RalsavoProxyService> {
  // start suspends until the service reports back, so it runs asynchronously while the test plays
  // Android's part.
  val start = engine.scope.async { engine.start(config?.let { startConfig(mode, it) } ?: startConfig(mode), 5000) }
  idleUntil()
  // Builds, creates and starts the service from the intent the engine sent, as Android would.
  val service = Robolectric.buildService(RalsavoProxyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
  idleUntil { start.isCompleted }
  return start.getCompleted() to service
}

@RunWith(RobolectricTestRunner::class)
class EngineTest {
  @Test
  fun startThenStopInProxyMode() {
    val engine = RalsavoEngine(app)
    val (result, service) = startAndRunService(engine)
    assertTrue(result.isSuccess)
    assertEquals(2, engine.state.value)
    // A 512 MB limit with the flag on becomes 512 × 1048576 = 536870912 bytes.
    assertEquals(512 * 1048576L, Libbox.options!!.oomMemoryLimit)
    assertEquals("Connected", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    val box = service.hubBox!!
    // Reloading replaces the service's box with a new one and stops the old one.
    engine.launchService("{}")
    idleUntil()
    assertNotSame(box, service.hubBox)
    assertFalse(box.running)
    val reloaded = service.hubBox!!
    engine.stop()
    assertTrue(service.stopping && shadowOf(service).isStoppedBySelf)
    assertEquals(listOf(0, null, null), listOf(engine.state.value, service.hubBox, engine.commandSession))
    // The replaced box stops asynchronously after stop returns.
    idleUntil { !reloaded.running }
    // Ends the service's lifecycle by hand.
    service.onDestroy()
  }

  @Test
  fun failureTimeoutVpnModeAndStops() {
    val engine = RalsavoEngine(app)
    val (failed, service) = startAndRunService(engine, config = "not json")
    // Invalid config JSON fails the start with a JSONException and leaves the state at 0.
    assertTrue(failed.exceptionOrNull() is org.json.JSONException)
    assertEquals(0, engine.state.value)
    service.onDestroy()
    // Two concurrent VPN starts with a 100 ms timeout; only one service start is requested.
    val first = engine.scope.async { engine.start(startConfig("vpn"), 100) }
    val second = engine.scope.async { engine.start(startConfig("vpn"), 100) }
    idleUntil()
    val started = shadowOf(app).nextStartedService
    assertEquals(RalsavoVPNService::class.java.name, started.component!!.className)
    // The config travels as a JSON string extra with networkMode set to vpn.
    assertTrue(started.getStringExtra("service_start_config_json")!!.contains("\"networkMode\":\"vpn\""))
    assertNull(shadowOf(app).nextStartedService)
    // Advancing the main looper by 200 ms passes the 100 ms timeout with no service started.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals("Service start timed out after 100ms", first.getCompleted().exceptionOrNull()!!.message)
    assertTrue(second.getCompleted().isFailure)
    engine.stop()
    assertEquals(0, engine.state.value)
    engine.close()
    // Closing records stops of both service classes, VPN first.
    val stopped = listOf(shadowOf(app).nextStoppedService, shadowOf(app).nextStoppedService).map { it.component!!.className }
    assertEquals(listOf(RalsavoVPNService::class.java.name, RalsavoProxyService::class.java.name), stopped)
  }
}
