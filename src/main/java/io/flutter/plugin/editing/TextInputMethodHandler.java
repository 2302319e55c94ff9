package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.text.Selection;
import app.bridge.EditingState;
import app.bridge.InputConfiguration;
import embedding.InputTarget;

/** The text-input channel's calls, applied to the plugin. */
public class TextInputMethodHandler {
  public final TextInputPlugin plugin;

  public TextInputMethodHandler(TextInputPlugin plugin) {
    this.plugin = plugin;
  }

  /** Sets the framework's client and its configuration. */
  public void setClient(int clientId, InputConfiguration config) {
    // The listener is detached while the target and configuration change and set again afterwards.
    // restartInput runs last, so the input method sees the new client.
    plugin.editable.removeListener(plugin);
    plugin.inputTarget = new InputTarget(clientId, InputTargetType.FRAMEWORK_CLIENT);
    plugin.configuration = config;
    plugin.updateAutofillConfiguration(config);
    plugin.editable.listener = plugin;
    plugin.inputMethodManager.restartInput(plugin.view);
  }

  /** Sets the editable's text and selection. */
  public void setEditingState(EditingState state) {
    plugin.editable.replace(0, plugin.editable.length(), state.getText());
    // Both selection offsets must lie within the new text; out-of-range offsets make setSelection
    // throw.
    Selection.setSelection(plugin.editable, state.getSelectionBase(), state.getSelectionExtent());
  }

  /** Sends text input to the platform view [viewId]. */
  public void setPlatformViewClient(int viewId, boolean usesVirtualDisplay) {
    plugin.inputTarget = new InputTarget(viewId, usesVirtualDisplay ? InputTargetType.VIRTUAL_DISPLAY_PLATFORM_VIEW : InputTargetType.PHYSICAL_DISPLAY_PLATFORM_VIEW);
    plugin.inputMethodManager.restartInput(plugin.view);
  }

  /** Sets the client's rectangle: the bounds of the editable's corners under the 4x4 column-major transform, in pixels. */
  public void setEditableSizeAndTransform(double width, double height, double[] t) {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    // Each corner is mapped through the projective transform and divided by w. An identity
    // transform at 100x40 with density 2 gives Rect(0, 0, 200, 80).
    for (double[] p : new double[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
      double w = t[3] * p[0] + t[7] * p[1] + t[15];
      double x = (t[0] * p[0] + t[4] * p[1] + t[12]) / w;
      double y = (t[1] * p[0] + t[5] * p[1] + t[13]) / w;
      box[0] = Math.min(box[0], x);
      box[1] = Math.min(box[1], y);
      box[2] = Math.max(box[2], x);
      box[3] = Math.max(box[3], y);
    }
    float density = plugin.view.getResources().getDisplayMetrics().density;
    // Left and top are truncated by the cast, while right and bottom are rounded up with ceil.
    plugin.lastClientRect = new Rect((int) (box[0] * density), (int) (box[1] * density), (int) Math.ceil(box[2] * density), (int) Math.ceil(box[3] * density));
  }
}
