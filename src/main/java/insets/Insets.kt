package insets

import android.view.View
import android.view.WindowInsets

/** A view's root window insets. */
class RootInsets(val impl: WindowInsets)

/**
 * View.rootWindowInsets is null until the view is attached to a window.
 */
object InsetsAccess {
  /** The root window insets of [view], or null while it has none. */
  fun rootInsets(view: View) = view.rootWindowInsets?.let(::RootInsets)
}
