/*
 * Checks small ChannelHandler roles: a use-case start moving from PENDING to CREATING once and
 * then to CREATED, removal of pending tasks unless done, a provider bound exactly once that builds
 * a context factory, and config access.
 */
package app

import app.bridge.ChannelHandler
import atomics.AtomicState
import backends.ContextFactory
import core.ContextHolder
import core.MutableConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.TaskQueue
import usecase.PendingTask
import usecase.StartContinuation
import usecase.UseCaseHost
import usecase.UseCaseState

@RunWith(RobolectricTestRunner::class)
class SmallRolesTest {
  @Test
  fun useCaseStartMovesPendingToCreatingOnce() {
    val start = ChannelHandler(UseCaseHost())
    val outcomes = ArrayList<Result<Any?>>()
    // resumeWith sets the label's top bit, so label 1 becomes 1 or Int.MIN_VALUE = -2147483647
    // before the handler runs it.
    fun resume(label: Int) = StartContinuation(start, Continuation(EmptyCoroutineContext) { outcomes.add(it) })
      .apply { this.label = label }.resumeWith(Result.success(Unit))
    resume(1)
    assertEquals(UseCaseState.CREATING, (start.target as AtomicState).value)
    // A second resume at label 1 fails with a NullPointerException, and one at label 2 fails with
    // the resume-before-invoke error; both reach the completion as failures.
    resume(1)
    resume(2)
    assertEquals(Unit, outcomes[0].getOrThrow())
    assert(outcomes[1].exceptionOrNull() is NullPointerException)
    assertEquals("call to 'resume' before 'invoke' with coroutine", outcomes[2].exceptionOrNull()!!.message)
    start.markCreated()
    assertEquals(UseCaseState.CREATED, (start.target as AtomicState).value)
    // A second markCreated fails too.
    assertThrows(NullPointerException::class.java) { start.markCreated() }
  }

  @Test
  fun unregisterRemovesAPendingTaskUnlessDone() {
    val queue = TaskQueue()
    val pending = PendingTask()
    val done = PendingTask().apply { this.done = true }
    queue.pending.addAll(listOf(pending, done))
    // A task marked done stays queued.
    ChannelHandler(0, queue).apply { unregister(pending); unregister(done) }
    assertEquals(listOf(done), queue.pending)
  }

  @Test
  fun providersBindOnceAndBuildTheContextFactory() {
    val bound = ChannelHandler(13, true)
    // get throws before a listener is bound, and binding twice throws.
    assertThrows(IllegalStateException::class.java) { bound.get() }
    val factory = ChannelHandler(0, ContextHolder(app))
    ChannelHandler.bindListener(bound, factory)
    assertThrows(IllegalStateException::class.java) { ChannelHandler.bindListener(bound, factory) }
    val created = bound.get() as ContextFactory
    assertSame(app, created.context)
    // The factory gets the wall clock, kind 25, and the monotonic clock, kind 24.
    assertEquals(listOf(25, 24), listOf(created.wallClock.kind, created.monotonicClock.kind))
    val config = MutableConfig()
    assertSame(config, ChannelHandler(config).getMutableConfig())
  }
}
