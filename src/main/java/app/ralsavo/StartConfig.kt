package app.ralsavo

import dev.amirzr.ralsavo.service.RalsavoProxyService
import io.nekohasekai.libbox.BoxService

/** What a start needs: libbox's config, the network mode and its options, the notification and the limits. */
data class StartConfig(
  val config: String,
  val mode: String,
  val allowBypass: Boolean,
  val systemProxy: Boolean,
  val perAppProxy: Boolean,
  val perAppMode: String,
  val perAppList: List<String>,
  val notification: NotificationConfig,
  val killSwitch: Boolean,
  val memoryLimit: MemoryLimit,
)

/**
 * The notification settings: the channel's name, the title, whether to show traffic stats, and the
 * stop button with its label.
 */
data class NotificationConfig(val channelName: String, val title: String, val showTrafficStats: Boolean, val showStopButton: Boolean, val stopButtonLabel: String)

/** Whether the limit is on, the limit in MiB, and whether reaching it kills connections. */
data class MemoryLimit(val enabled: Boolean, val limitMb: Long, val killConnections: Boolean)

/** Closes a stopped service's hub box off the main thread. */
class StopRunnable(val service: RalsavoProxyService, val box: BoxService, val kind: Int) : Runnable {
  override fun run() = box.close()
}
