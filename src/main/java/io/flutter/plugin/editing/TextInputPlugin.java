/*
 * Holds a view's text-input state, which TextInputMethodHandler sets: the current target, the
 * client's configuration, the editable buffer and the client's rectangle. The input-method and
 * autofill managers are looked up from the view's context. Autofill entries are keyed by the
 * hashCode of the client's unique identifier, the same virtual id that notifyViewExited reports.
 */
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;
import app.bridge.InputConfiguration;
import embedding.InputTarget;

/** The text-input plugin of a view. */
public class TextInputPlugin {
  public final View view;
  public final InputMethodManager inputMethodManager;
  public final AutofillManager autofillManager;
  /**
   * There is no target until a framework client or a platform view is set.
   */
  public InputTarget inputTarget = new InputTarget(0, InputTargetType.NO_TARGET);
  public InputConfiguration configuration;
  public SparseArray<InputConfiguration> autofillConfiguration;
  public final EditingBuffer editable = new EditingBuffer();
  public Rect lastClientRect;
  public boolean isInputConnectionLocked;

  public TextInputPlugin(View view) {
    this.view = view;
    inputMethodManager = view.getContext().getSystemService(InputMethodManager.class);
    // notifyViewExited checks this manager for null before using it.
    autofillManager = view.getContext().getSystemService(AutofillManager.class);
  }

  /** Ends the autofill session of the view for the client's field. */
  public void notifyViewExited() {
    if (autofillManager != null && configuration != null && configuration.autofill != null) autofillManager.notifyViewExited(view, configuration.autofill.uniqueId.hashCode());
  }

  /** Keeps the client's autofill configuration by its id, or none. */
  public void updateAutofillConfiguration(InputConfiguration config) {
    // A client without autofill clears any earlier entry.
    if (config == null || config.autofill == null) {
      autofillConfiguration = null;
      return;
    }
    // Each call builds a new array holding only this client, keyed by its identifier's hashCode.
    autofillConfiguration = new SparseArray<>();
    autofillConfiguration.put(config.autofill.uniqueId.hashCode(), config);
  }
}
