package results

object Results {
  /** Throws the failure that a resumed coroutine's result holds. */
  fun throwOnFailure(result: Any?) {
    // Anything that is not a Result, such as a plain value, passes without throwing.
    if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
  }
}
