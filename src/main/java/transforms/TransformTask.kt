package transforms

import functions.Transform

/** Runs the caller's transform for the delegating store. */
class TransformTask(val transform: Transform, completion: Any?, val label: Int) : Transform {
  /**
   * Any exception from the transform propagates to the updating store.
   */
  override suspend fun invoke(value: Any?) = transform(value)
}
