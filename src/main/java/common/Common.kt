package common

import android.net.DnsResolver
import android.net.Network
import app.ralsavo.RalsavoEngine
import flow.Collector
import futures.PendingFuture
import io.nekohasekai.libbox.ExchangeContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import support.CameraRuntime

/** Hands each value on to [downstream]. */
class ForwardingCollector(val downstream: Collector, val kind: Int) : Collector {
  override fun emit(value: Any?, continuation: Continuation<Any?>) = downstream.emit(value, continuation)
}

/** Completes a runtime's shutdown future once its worker thread has ended. */
class ResolverTask(val kind: Int, val runtime: CameraRuntime) : (PendingFuture) -> Unit {
  override fun invoke(completer: PendingFuture) {
    // join blocks, so the wait runs on its own thread rather than the caller's. The future
    // completes with null.
    Thread {
      runtime.workerThread.join()
      completer.complete(null)
    }.start()
  }
}

object Strings {
  /**
   * The value is appended as text, so a null value gives the prefix followed by "null".
   */
  fun withPrefix(value: Any?, prefix: String) = prefix + value
}

/**
 * Kind 12 puts the clash modes and the current mode on the engine's events; kind 14 sends a raw DNS
 * message on a network and hands the raw answer, or the error code, to the exchange context.
 */
class SuspendTask(val first: Any?, val second: Any?, val third: Any?, completion: Any?, val kind: Int) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Kind 12 only emits and returns; every other kind is handled as a DNS query.
    if (kind == 12) {
      (first as RalsavoEngine).eventFlow.emit(mapOf("modes" to second, "currentMode" to third))
      return
    }
    val context = first as ExchangeContext
    // FLAG_NO_RETRY sends the query once. Both callbacks run inline and resume the coroutine after
    // telling the context. The null cancellation signal means cancelling the coroutine does not
    // cancel the query.
    suspendCancellableCoroutine { continuation ->
      DnsResolver.getInstance().rawQuery(second as Network, third as ByteArray, DnsResolver.FLAG_NO_RETRY, Runnable::run, null,
        object : DnsResolver.Callback<ByteArray> {
          override fun onAnswer(answer: ByteArray, rcode: Int) {
            context.rawSuccess(answer)
            continuation.resume(Unit)
          }

          override fun onError(error: DnsResolver.DnsException) {
            context.errorCode(error.code)
            continuation.resume(Unit)
          }
        })
    }
  }
}
