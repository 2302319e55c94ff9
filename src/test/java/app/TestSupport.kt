package app

import android.app.Application
import android.os.Looper
import app.bridge.MethodResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, waiting for background threads between runs. */
fun idleUntil(done: () -> Boolean = { true }) {
  // 500 rounds with 10 ms sleeps give up after about 5 s of sleeping. The default done idles the
  // looper once.
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    Thread.sleep(10)
  }
  throw AssertionError("timed out")
}

/** Keeps each answer: the value, "error CODE" or "not implemented". */
class Answers : MethodResult {
  val answers = ArrayList<Any?>()
  override fun success(result: Any?) { answers.add(result) }
  /**
   * Only the code is kept. Message and details are dropped, so the tests compare "error CODE"
   * strings.
   */
  override fun error(code: String, message: String?, details: Any?) { answers.add("error $code") }
  override fun notImplemented() { answers.add("not implemented") }
}
