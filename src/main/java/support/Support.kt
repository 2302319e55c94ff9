package support

import java.net.URL
import java.util.concurrent.CountDownLatch
import lifecycle.CameraProvider
import model.LogBatch

enum class InitState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

/** The main-thread step of a provider's teardown: unbinds its cameras. */
class IndexedTask(val kind: Int, val provider: CameraProvider) : Runnable {
  /**
   * Holds the provider lock so clearing does not overlap other use of cameras.
   */
  override fun run() = synchronized(provider.lock) { provider.cameras.clear() }
}

/** Runs [task], then counts [latch] down. */
class LatchedTask(val kind: Int, val task: Runnable, val latch: CountDownLatch) : Runnable {
  /**
   * The finally block counts down even when task throws, so waiters are still released.
   */
  override fun run() = try {
    task.run()
  } finally {
    latch.countDown()
  }
}

/** A log upload: where to, with which key, and the batch. */
class TransportRequest(val url: URL, val apiKey: String?, val body: LogBatch)
