package coroutines

/** The continuation of a suspending call, in its explicit form. */
typealias SuspendFrame = kotlin.coroutines.Continuation<Any?>
typealias ContinuationBase = kotlin.coroutines.Continuation<Any?>
