/*
 * Android service that runs libbox's box as a local proxy. onStartCommand records the instance,
 * clears stopping and lets ServiceRunner show the notification, build the box and wrap it in a
 * command server. reload then swaps in a box with a new config under the same server.
 */
package dev.amirzr.ralsavo.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.ralsavo.RalsavoEngine
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServer

/** Runs libbox's box as a local proxy, with no tunnel. */
class RalsavoProxyService : Service() {
  companion object {
    @Volatile
    var proxyInstance: RalsavoProxyService? = null
  }

  @Volatile
  var stopping = false
  /**
   * Throws when the engine has not set its instance.
   */
  val engine: RalsavoEngine get() = RalsavoEngine.instance!!
  var hubBox: BoxService? = null
  var proxyHandle: CommandServer? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    proxyInstance = this
    stopping = false
    ServiceRunner.start(this, intent) {
      hubBox = ServiceRunner.newBox(it.getString("config"))
      proxyHandle = CommandServer(hubBox)
    }
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY
  }

  fun reload(config: String) {
    hubBox = ServiceRunner.reload(hubBox, proxyHandle, config)
  }

  override fun onDestroy() {
    proxyInstance = null
    super.onDestroy()
  }
}
