/*
 * Android VPN service that opens a tunnel and runs libbox's box behind it. ServiceRunner passes
 * the start config to the builder, which applies bypass and per-app rules. stopEngine tears
 * everything down and reports state 0 to the engine.
 */
package dev.amirzr.ralsavo.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.ralsavo.RalsavoEngine
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServer

/** Runs libbox's box behind a VPN tunnel, with the start config's bypass and per-app rules. */
class RalsavoVPNService : VpnService() {
  companion object {
    @Volatile
    var vpnInstance: RalsavoVPNService? = null
  }

  var box: BoxService? = null
  var server: CommandServer? = null
  var tun: ParcelFileDescriptor? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    vpnInstance = this
    ServiceRunner.start(this, intent) { json ->
      val builder = Builder().setSession(json.getJSONObject("notification").getString("title"))
        .addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0)
      if (json.getBoolean("allowBypass")) builder.allowBypass()
      // In this JSON, perAppProxyList holds package names and perAppProxyMode chooses how they
      // apply.
      if (json.getBoolean("perAppProxyEnabled")) {
        val apps = json.getJSONArray("perAppProxyList")
        for (i in 0 until apps.length()) {
          // "include" limits the tunnel to the listed apps; any other mode keeps the listed apps
          // out of it.
          if (json.getString("perAppProxyMode") == "include") builder.addAllowedApplication(apps.getString(i))
          else builder.addDisallowedApplication(apps.getString(i))
        }
      }
      // The tunnel is established before the box is started.
      tun = builder.establish()
      box = ServiceRunner.newBox(json.getString("config"))
      server = CommandServer(box)
    }
    return START_NOT_STICKY
  }

  fun reload(config: String) {
    box = ServiceRunner.reload(box, server, config)
  }

  /** Closes the command server, the box and the tunnel, then stops the service. */
  fun stopEngine() {
    // The server closes first, then the box it serves, then the tunnel.
    server?.close()
    box?.close()
    tun?.close()
    // With the fields cleared, a second stopEngine closes nothing twice.
    server = null
    box = null
    tun = null
    // STOP_FOREGROUND_REMOVE also takes the ongoing notification away.
    stopForeground(STOP_FOREGROUND_REMOVE)
    RalsavoEngine.instance?.setState(0)
    stopSelf()
  }

  override fun onDestroy() {
    vpnInstance = null
    super.onDestroy()
  }
}
