package tasks

/** The tasks waiting to run; the list is its own lock. */
class TaskQueue {
  /**
   * Unregistering removes only tasks that are not yet done.
   */
  val pending = ArrayList<usecase.PendingTask>()
}
