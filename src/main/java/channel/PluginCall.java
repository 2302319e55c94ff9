package channel;

import java.util.HashMap;

/** A method call (name and arguments); the cursor role keeps its view in `first`. */
public class PluginCall {
  /** Cursor names to system pointer types, built on the first setPointerIcon. */
  public static HashMap<Object, Object> cursorMap;

  public final Object first;
  public final Object second;

  /**
   * A call with no arguments; second is null.
   */
  public PluginCall(Object first) {
    this(first, null);
  }

  public PluginCall(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
