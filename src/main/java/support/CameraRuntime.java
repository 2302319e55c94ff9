/*
 * Holds a camera runtime's registry, lock, state and shutdown future, and owns a worker thread:
 * the constructor starts it and binds a Handler to its looper, so posted work runs there.
 */
package support;

import android.os.Handler;
import android.os.HandlerThread;
import java.util.concurrent.CompletableFuture;
import registry.Registry;

/** The camera runtime: its registry, state, worker thread and that thread's handler. */
public class CameraRuntime {
  public final Registry registry = new Registry();
  public final Object lock = new Object();
  public final HandlerThread workerThread = new HandlerThread("CameraX-scheduler");
  public final Handler handler;
  public InitState state = InitState.UNINITIALIZED;
  public CompletableFuture<Object> shutdownFuture;

  public CameraRuntime() {
    workerThread.start();
    handler = new Handler(workerThread.getLooper());
  }

  public static void quitThread(HandlerThread thread) {
    // Messages already due still run; delayed ones are dropped.
    thread.quitSafely();
  }
}
