package util

import android.os.Looper
import android.util.Log
import atomics.AtomicState
import futures.PendingFuture

object Atomics {
  fun atomicOf(value: Any?) = AtomicState(value)
}

object Checks {
  fun checkState(message: String, ok: Boolean) = check(ok) { message }
}

object FutureAdapter {
  /** A new future that [resolver] completes. */
  fun getFuture(resolver: (PendingFuture) -> Unit) = PendingFuture().also(resolver)
}

/** The text-input channel and the handler attached to it. */
class InputChannel(var handler: io.flutter.plugin.editing.TextInputMethodHandler?)

object Logging {
  /**
   * Tags gain the "TransportRuntime." prefix; the format takes exactly one argument.
   */
  fun debug(tag: String, format: String, arg: Any?) = Log.d("TransportRuntime.$tag", String.format(format, arg))
}

object Threads {
  /**
   * True only on the main looper's thread.
   */
  fun isMainThread() = Looper.getMainLooper().isCurrentThread
}
