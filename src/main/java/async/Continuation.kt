package async

/** The coroutine continuation that a suspending call takes explicitly. */
typealias Continuation = kotlin.coroutines.Continuation<Any?>
