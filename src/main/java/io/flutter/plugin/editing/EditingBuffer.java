package io.flutter.plugin.editing;

import android.text.SpannableStringBuilder;

/** The client's editable text and selection, with the plugin that listens to it. */
public class EditingBuffer extends SpannableStringBuilder {
  /**
   * Holds a single listener. A plugin that is not the current listener cannot detach it.
   */
  public TextInputPlugin listener;

  /** Detaches [plugin] when it is the listener. */
  public void removeListener(TextInputPlugin plugin) {
    if (listener == plugin) listener = null;
  }
}
