package lifecycle;

import android.content.Context;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import support.CameraRuntime;

/** The camera provider: its runtime and context, its futures, and the cameras and owners bound to it. */
public class CameraProvider {
  /**
   * Guards cameras and owners; the main-thread teardown step clears cameras while holding this
   * lock.
   */
  public final Object lock = new Object();
  public CameraRuntime runtime;
  public Context context;
  public CompletableFuture<Object> initFuture;
  public CompletableFuture<Object> shutdownFuture;
  public final HashMap<Object, Object> cameras = new HashMap<>();
  public final HashSet<Object> owners = new HashSet<>();

  public void configure(CameraRuntime runtime, Context context) {
    this.runtime = runtime;
    this.context = context;
  }
}
