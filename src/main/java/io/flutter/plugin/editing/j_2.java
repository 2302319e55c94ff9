package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.text.Selection;
import app.bridge.EditingState;
import app.bridge.InputConfiguration;
import embedding.InputTarget;

/** The text-input channel's calls, applied to the plugin in a. */
public class j_2 {
  public final TextInputPlugin a;

  public j_2(TextInputPlugin a) {
    this.a = a;
  }

  /** Sets the framework's client and its configuration. */
  public void a(int clientId, InputConfiguration config) {
    a.h.e(a);
    a.e = new InputTarget(clientId, k_2.FRAMEWORK_CLIENT);
    a.f = config;
    a.d(config);
    a.h.listener = a;
    a.b.restartInput(a.a);
  }

  /** Sets the editable's text and selection. */
  public void c(EditingState state) {
    a.h.replace(0, a.h.length(), state.getText());
    Selection.setSelection(a.h, state.getSelectionBase(), state.getSelectionExtent());
  }

  /** Sends text input to the platform view [viewId]. */
  public void d(int viewId, boolean usesVirtualDisplay) {
    a.e = new InputTarget(viewId, usesVirtualDisplay ? k_2.VIRTUAL_DISPLAY_PLATFORM_VIEW : k_2.PHYSICAL_DISPLAY_PLATFORM_VIEW);
    a.b.restartInput(a.a);
  }

  /** Sets the client's rectangle: the bounds of the editable's corners under the 4x4 column-major transform, in pixels. */
  public void b(double width, double height, double[] t) {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (double[] p : new double[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
      double w = t[3] * p[0] + t[7] * p[1] + t[15];
      double x = (t[0] * p[0] + t[4] * p[1] + t[12]) / w;
      double y = (t[1] * p[0] + t[5] * p[1] + t[13]) / w;
      box[0] = Math.min(box[0], x);
      box[1] = Math.min(box[1], y);
      box[2] = Math.max(box[2], x);
      box[3] = Math.max(box[3], y);
    }
    float density = a.a.getResources().getDisplayMetrics().density;
    a.m = new Rect((int) (box[0] * density), (int) (box[1] * density), (int) Math.ceil(box[2] * density), (int) Math.ceil(box[3] * density));
  }
}
