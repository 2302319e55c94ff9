/*
 * Keeps a string in a file behind a cached state, and resolves DNS names on Android's resolver.
 * FileStore reads the file lazily into its cache, serializes each update under a mutex, writes the
 * file only when the transformed value differs, and bumps the cached version. Its data flow
 * replays the cache's state changes to a collector. The store's methods take an explicit
 * continuation and return either a result or the suspended marker. DnsLookupTask suspends until
 * the resolver's callback reports addresses or an error code to the exchange context.
 */
package store

import android.net.DnsResolver
import android.net.Network
import app.bridge.ChannelHandler
import flow.Collector
import flow.DataFlow
import flow.MutableState
import functions.Transform
import io.nekohasekai.libbox.ExchangeContext
import java.io.File
import java.io.IOException
import java.net.InetAddress
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A store of one value: `updateData` transforms it and returns the new value, `data` gives its changes. */
interface Store {
  /**
   * Returns the new value directly, or the suspended marker when the transform or the lock
   * suspends; the result then arrives through frame.
   */
  fun updateData(transform: Transform, frame: Continuation<Any?>): Any?
  fun data(): DataFlow
}

/**
 * Versions order the states: -1 for the unread and failed ones, 0 for a first read, and
 * Int.MAX_VALUE for a final one.
 */
abstract class StoreState(val version: Int)

class DataState(val value: Any?, version: Int) : StoreState(version)

class ReadFailedState(val error: Throwable) : StoreState(-1)

class FinalState(val error: Throwable) : StoreState(Int.MAX_VALUE)

class UninitializedState private constructor() : StoreState(-1) {
  companion object {
    @JvmField
    val INSTANCE = UninitializedState()
  }
}

/** A store of a string in [file], its state cached in a kind-6 ChannelHandler. */
class FileStore(val file: File) : Store {
  val cache = ChannelHandler(6)
  private val mutex = Mutex()

  /**
   * Reads the file only while the cache holds no DataState, so a failed read is tried again on the
   * next call.
   */
  private fun read(): DataState {
    (cache.currentState() as? DataState)?.let { return it }
    try {
      // A missing file counts as the empty string at version 0.
      cache.updateState(DataState(if (file.exists()) file.readText() else "", 0))
    } catch (e: IOException) {
      cache.updateState(ReadFailedState(e))
      throw e
    }
    return cache.currentState() as DataState
  }

  override fun updateData(transform: Transform, frame: Continuation<Any?>) = frame.run {
    mutex.withLock {
      val old = read()
      val value = transform(old.value)
      // An unchanged value skips the write and keeps the version; old "a" at version 0 with new
      // value "ab" writes the file and caches version 1.
      if (value != old.value) {
        file.parentFile?.mkdirs()
        // The transform must return a String; if the write throws, the cache keeps the old state.
        file.writeText(value as String)
        cache.updateState(DataState(value, old.version + 1))
      }
      value
    }
  }

  /**
   * Collecting first calls read so the cache holds data, then forwards only DataState values and
   * skips failed or other states.
   */
  override fun data() = ChannelHandler(5, object : DataFlow {
    override fun collect(collector: Collector, continuation: Continuation<Any?>) = continuation.run {
      read()
      (cache.target as MutableState).flow.collect { state ->
        if (state is DataState) suspendCoroutineUninterceptedOrReturn<Any?> { collector.emit(state.value, it) }
      }
    }
  })
}

/** Runs [block] as a coroutine that completes this continuation: its result, or COROUTINE_SUSPENDED. */
private fun Continuation<Any?>.run(block: suspend () -> Any?) = block.startCoroutineUninterceptedOrReturn(this)

/** Resolves [domain] ("ip4" A, "ip6" AAAA, else both) on [network] and hands the addresses or the error code to [context]. */
class DnsLookupTask(val network: Network?, val handler: ChannelHandler, val context: ExchangeContext, val type: String, val domain: String, completion: Any?) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = suspendCancellableCoroutine { continuation ->
    val callback = object : DnsResolver.Callback<List<InetAddress>> {
      override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        if (rcode == 0) context.success(answer.joinToString("\n") { it.hostAddress!! }) else context.errorCode(rcode)
        continuation.resume(Unit)
      }

      override fun onError(error: DnsResolver.DnsException) {
        context.errorCode(error.code)
        continuation.resume(Unit)
      }
    }
    // Runnable::run runs the callbacks on whatever thread delivers them, with no cancellation
    // signal; a null network queries the default network.
    val resolver = DnsResolver.getInstance()
    // Any type other than ip4 or ip6 sends one query with no record type, asking for both
    // families.
    when (type) {
      "ip4" -> resolver.query(network, domain, DnsResolver.TYPE_A, DnsResolver.FLAG_NO_RETRY, Runnable::run, null, callback)
      "ip6" -> resolver.query(network, domain, DnsResolver.TYPE_AAAA, DnsResolver.FLAG_NO_RETRY, Runnable::run, null, callback)
      else -> resolver.query(network, domain, DnsResolver.FLAG_NO_RETRY, Runnable::run, null, callback)
    }
  }
}
