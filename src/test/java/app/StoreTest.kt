/*
 * Checks that update stores and returns each transform's result, that a fresh handler on the same
 * file reads it back, that data() gives the current value and then each change, and which states
 * ChannelHandler(6) lets replace its cached one.
 */
package app

import app.bridge.ChannelHandler
import flow.Collector
import functions.Transform
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.DataState
import store.FileStore
import store.FinalState
import store.ReadFailedState
import store.UninitializedState

@RunWith(RobolectricTestRunner::class)
class StoreTest {
  /**
   * Passes this coroutine's continuation to updateData, which may return the value at once or
   * resume the continuation later.
   */
  private suspend fun ChannelHandler.update(transform: Transform) = suspendCoroutineUninterceptedOrReturn { updateData(transform, it) }

  @Test
  fun updateDataWritesAndANewStoreReadsBack() = runBlocking {
    val file = File(app.filesDir, "prefs")
    val store = ChannelHandler(0, FileStore(file))
    assertEquals("a", store.update { it as String + "a" })
    assertEquals("ab", store.update { it as String + "b" })
    assertEquals("ab", ChannelHandler(0, FileStore(file)).update { it })
    val values = ArrayList<Any?>()
    val collecting = launch {
      suspendCoroutineUninterceptedOrReturn<Any?> { store.data().collect(object : Collector {
        override fun emit(value: Any?, continuation: Continuation<Any?>) = values.add(value)
      }, it) }
    }
    // On runBlocking's one thread, yield lets the launched collector start and record "ab" before
    // the next update runs.
    yield()
    store.update { it as String + "c" }
    yield()
    // runBlocking waits for its children, so the still-waiting collector must be cancelled before
    // the test can end.
    collecting.cancel()
    assertEquals(listOf("ab", "abc"), values)
  }

  @Test
  fun stateCacheRules() {
    val cache = ChannelHandler(6)
    assertSame(UninitializedState.INSTANCE, cache.currentState())
    val failed = ReadFailedState(IOException())
    cache.updateState(failed)
    assertSame(failed, cache.currentState())
    val second = DataState("b", 2)
    cache.updateState(second)
    // A DataState with a lower second number (1 after 2) leaves the cached state in place, as one
    // sent after a FinalState does.
    cache.updateState(DataState("a", 1))
    assertSame(second, cache.currentState())
    val third = DataState("c", 3)
    cache.updateState(third)
    assertSame(third, cache.currentState())
    val final = FinalState(IOException())
    cache.updateState(final)
    cache.updateState(DataState("d", 4))
    assertSame(final, cache.currentState())
  }
}
