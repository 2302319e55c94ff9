package registry

/** The runtime's entries, each owned by a provider. */
class Registry {
  /**
   * Holds the entries of every provider; teardown removes only those its own provider owns.
   */
  val entries = ArrayList<Any?>()
}
