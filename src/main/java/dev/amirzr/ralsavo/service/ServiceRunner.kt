package dev.amirzr.ralsavo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import app.ralsavo.RalsavoEngine
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServer
import org.json.JSONObject

/** What both services share: the start config's notification, libbox's box, and the report to the engine. */
internal object ServiceRunner {
  /**
   * Shows the notification of the start config in [intent], then [run]s the service with the config
   * and reports the outcome to the engine. The notification's stop button comes back as "stop".
   */
  fun start(service: Service, intent: Intent?, run: (JSONObject) -> Unit) {
    val engine = RalsavoEngine.instance!!
    // The stop action carries no start config, so it is handled before the JSON is read.
    if (intent?.action == "stop") return engine.stop()
    // A null intent or a missing extra throws here, before the try, and so is not reported through
    // onFailed.
    val json = JSONObject(intent!!.getStringExtra("service_start_config_json")!!)
    val notification = json.getJSONObject("notification")
    val channel = NotificationChannel("ralsavo", notification.getString("channelName"), NotificationManager.IMPORTANCE_LOW)
    service.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    val builder = Notification.Builder(service, channel.id).setContentTitle(notification.getString("title"))
      .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true)
    if (notification.getBoolean("showStopButton")) {
      val stop = PendingIntent.getService(service, 0, Intent(service, service.javaClass).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
      builder.addAction(Notification.Action.Builder(null, notification.getString("stopButtonLabel"), stop).build())
    }
    // startForeground comes before the start work because startForegroundService requires it
    // promptly. The notification id is 1.
    service.startForeground(1, builder.build())
    try {
      run(json)
      engine.callback.onStarted()
    } catch (e: Exception) {
      engine.callback.onFailed(e)
      service.stopSelf()
    }
  }

  fun newBox(config: String) = BoxService(config).also { it.start() }

  /** Runs a box with the new config in place of [old]. */
  fun reload(old: BoxService?, server: CommandServer?, config: String) = newBox(config).also {
    old?.close()
    server?.service = it
  }
}
