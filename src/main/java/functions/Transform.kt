package functions

/** A store's update: from the current value to the new one. */
typealias Transform = suspend (Any?) -> Any?
