package concurrency

/** An unchecked wrapper of a checked exception. */
class WrappedException(cause: Throwable) : RuntimeException(cause)
