package app.ralsavo

import android.content.Context
import android.content.Intent

/**
 * startForegroundService obliges the started service to call startForeground soon after it starts.
 */
object ServiceStarter {
  /** Starts [intent]'s service in the foreground. */
  fun start(context: Context, intent: Intent) = context.startForegroundService(intent)
}
