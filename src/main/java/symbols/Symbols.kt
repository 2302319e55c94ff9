package symbols

/**
 * NULL is compared by identity, and no real value can equal a fresh object.
 */
object Symbols {
  /** Stands for a null value in a state. */
  val NULL = Any()
}
