package host

import android.content.Context
import android.view.View

/** The host view: it shows the pointer icon, takes text input and holds the content's sensitivity. */
class ViewHost(context: Context) : View(context) {
  init {
    // Focusable in touch mode too, so the view can hold focus for the input method after a touch.
    isFocusable = true
    isFocusableInTouchMode = true
  }
}
