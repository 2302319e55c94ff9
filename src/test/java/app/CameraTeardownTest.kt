/*
 * Checks that a provider's failure handler tears it down: it removes the provider's registry entry
 * and pending retry, marks the runtime shut down, and clears the provider's state. It also checks
 * which future is returned for each runtime state.
 */
package app

import app.bridge.ChannelHandler
import core.RegistryEntry
import futureutils.ImmediateFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import lifecycle.CameraProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.CameraRuntime
import support.InitState

@RunWith(RobolectricTestRunner::class)
class CameraTeardownTest {
  /**
   * Set as every test runtime's shutdown future, so a returned future can be compared with it by
   * identity.
   */
  private val stored = CompletableFuture<Any?>()

  private fun provider(state: InitState) = CameraProvider().apply {
    configure(CameraRuntime().also { it.state = state; it.shutdownFuture = stored }, app)
  }

  @Test
  fun failedStartTearsDownFromABackgroundThread() {
    val provider = provider(InitState.INITIALIZED).apply { cameras[1] = "camera"; owners.add("owner"); initFuture = CompletableFuture() }
    val runtime = provider.runtime
    val other = RegistryEntry("other")
    // Only the entry that wraps this provider should go; the other one must stay.
    runtime.registry.entries.addAll(listOf(RegistryEntry(provider), other))
    val retry = Runnable {}
    // A delayed callback on the runtime's worker handler that the teardown is expected to cancel.
    runtime.handler.postDelayed(retry, "retry_token", 60000)
    // The failure arrives on a background thread, and the test idles until that thread has ended.
    val teardown = thread { ChannelHandler(0, provider).onFailure(Exception()) }
    idleUntil { !teardown.isAlive }
    provider.shutdownFuture.get(5, TimeUnit.SECONDS)
    assertEquals(listOf(other), runtime.registry.entries)
    assertFalse(runtime.handler.hasCallbacks(retry))
    assertEquals(InitState.SHUTDOWN, runtime.state)
    assertEquals(listOf(null, null, 0, 0), listOf(provider.initFuture, provider.runtime, provider.cameras.size, provider.owners.size))
  }

  @Test
  fun shutdownFollowsTheRuntimeState() {
    // UNINITIALIZED or a missing runtime gives the empty immediate future, INITIALIZING throws,
    // INITIALIZING_ERROR gives a new future resolved with null, and SHUTDOWN gives the runtime's
    // stored future.
    fun teardown(provider: CameraProvider) = provider.also { ChannelHandler(0, it).onFailure(Exception()) }.shutdownFuture
    assertSame(ImmediateFuture.EMPTY, teardown(provider(InitState.UNINITIALIZED)))
    val message = assertThrows(IllegalStateException::class.java) { teardown(provider(InitState.INITIALIZING)) }.message
    assertEquals("CameraX could not be shutdown when it is initializing.", message)
    val errored = teardown(provider(InitState.INITIALIZING_ERROR))
    assertNotSame(stored, errored)
    assertNull(errored.get(5, TimeUnit.SECONDS))
    assertSame(stored, teardown(provider(InitState.SHUTDOWN)))
    assertSame(ImmediateFuture.EMPTY, teardown(CameraProvider()))
  }
}
