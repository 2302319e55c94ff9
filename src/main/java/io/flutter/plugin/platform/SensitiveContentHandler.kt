package io.flutter.plugin.platform

import android.os.Build
import android.view.View
import app.bridge.ChannelHandler
import app.bridge.MethodResult
import channel.CallHandler
import channel.PluginCall

/** The sensitive-content calls, acting on the views under the root view in the channel's target. */
class SensitiveContentHandler(val kind: Int, val channel: ChannelHandler) : CallHandler {
  override fun onCall(call: PluginCall, result: MethodResult) {
    // With no view attached the call is dropped without any reply.
    val root = channel.target as View? ?: return
    // Arguments are a list holding the view id, plus the sensitivity value for set. isSupported is
    // true only from API 35.
    val args = call.second as List<*>?
    when (call.first) {
      "SensitiveContent.setContentSensitivity" -> {
        // requireViewById throws IllegalArgumentException when no view under root has that id.
        root.requireViewById<View>(args!![0] as Int).contentSensitivity = args[1] as Int
        result.success(null)
      }
      "SensitiveContent.getContentSensitivity" -> result.success(root.requireViewById<View>(args!![0] as Int).contentSensitivity)
      "SensitiveContent.isSupported" -> result.success(Build.VERSION.SDK_INT >= 35)
      else -> result.notImplemented()
    }
  }
}
