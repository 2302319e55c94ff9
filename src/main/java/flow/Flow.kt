package flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableStateFlow

/** A flow in its explicit-continuation form. */
interface DataFlow {
  fun collect(collector: Collector, continuation: Continuation<Any?>): Any?
}

typealias SourceFlow = DataFlow

interface Collector {
  fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

/** A state over a MutableStateFlow: a null `expected` sets the new value, else compare-and-set. */
class MutableState(initial: Any?) {
  val flow = MutableStateFlow(initial)

  fun current() = flow.value

  fun updateState(expected: Any?, new: Any?): Boolean {
    // A null expected value always overwrites, even when the current value is not null.
    if (expected == null) {
      flow.value = new
      return true
    }
    // MutableStateFlow.compareAndSet compares with equals, so an equal but distinct object also
    // matches.
    return flow.compareAndSet(expected, new)
  }
}

object StateFlows {
  fun create(initial: Any?) = MutableState(initial)
}
