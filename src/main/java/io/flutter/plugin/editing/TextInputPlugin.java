package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;
import app.bridge.InputConfiguration;
import embedding.InputTarget;

/**
 * The text-input plugin of a view: a the view, b its input method manager, c its autofill manager,
 * e the input target, f the client's configuration, g the client's autofill configuration, h the
 * editable, m the client's rectangle, p the input-connection lock.
 */
public class TextInputPlugin {
  public final View a;
  public final InputMethodManager b;
  public final AutofillManager c;
  public InputTarget e = new InputTarget(0, k_2.NO_TARGET);
  public InputConfiguration f;
  public SparseArray<InputConfiguration> g;
  public final EditingBuffer h = new EditingBuffer();
  public Rect m;
  public boolean p;

  public TextInputPlugin(View view) {
    a = view;
    b = view.getContext().getSystemService(InputMethodManager.class);
    c = view.getContext().getSystemService(AutofillManager.class);
  }

  /** Ends the autofill session of the view for the client's field. */
  public void c() {
    if (c != null && f != null && f.autofill != null) c.notifyViewExited(a, f.autofill.uniqueId.hashCode());
  }

  /** Keeps the client's autofill configuration by its id, or none. */
  public void d(InputConfiguration config) {
    if (config == null || config.autofill == null) {
      g = null;
      return;
    }
    g = new SparseArray<>();
    g.put(config.autofill.uniqueId.hashCode(), config);
  }
}
