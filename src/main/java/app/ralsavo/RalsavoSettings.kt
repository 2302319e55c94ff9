package app.ralsavo

import android.content.Context
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.net.ServerSocket
import java.util.UUID

/** Libbox's setup: the app's directories and the command server's port and secret. */
class RalsavoSettings {
  companion object {
    @Volatile
    var enabled = false
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var listenPort = 0
    var secret = ""

    /** Sets libbox up once from the app's directories; `enabled` tells that it is. */
    @Synchronized
    fun setup(context: Context) {
      if (enabled) return
      basePath = context.filesDir.path
      // Falls back to the internal files directory when external storage has no directory.
      workingPath = context.getExternalFilesDir(null)?.path ?: basePath
      tempPath = context.cacheDir.path
      // Port 0 lets the system pick a free port. The socket is closed at once, so the port is only
      // known to have been free at that moment.
      listenPort = ServerSocket(0).use { it.localPort }
      secret = UUID.randomUUID().toString()
      Libbox.setup(SetupOptions().apply {
        setBasePath(basePath)
        setWorkingPath(workingPath)
        setTempPath(tempPath)
        setCommandServerListenPort(listenPort)
        setCommandServerSecret(secret)
      })
      // Set last, so a throwing Libbox.setup leaves enabled false and a later call runs setup
      // again.
      enabled = true
    }
  }
}
