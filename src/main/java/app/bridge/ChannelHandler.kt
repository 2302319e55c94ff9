/*
 * Routes many unrelated platform callbacks through one class: the integer kind picks the role, and
 * the untyped target holds the object that role works on. Flutter method calls for spell check and
 * text input arrive in onCall. The command-client callbacks turn status, logs, groups, modes and
 * connection events into maps and launch update tasks on the manager's scope. The DNS transport
 * methods run blocking lookups on the active network. Other roles wrap a data store, a use-case
 * state that moves PENDING, CREATING, CREATED in that order, an HTTP transport that posts gzip
 * JSON, and a camera provider shutdown.
 */
package app.bridge

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PointerIcon
import atomics.AtomicState
import backends.ContextFactory
import channel.CallHandler
import channel.PluginCall
import channel.PluginChannel
import channel.StandardCodec
import client.ClientSession
import common.ForwardingCollector
import common.ResolverTask
import common.Strings
import common.SuspendTask
import concurrency.WrappedException
import core.ConfigSource
import core.ContextHolder
import core.MutableConfig
import core.RegistryEntry
import core.TransportResponse
import cursor.CursorView
import embedding.CursorTable
import embedding.InputTarget
import encoders.EncodingException
import encoding.JsonEncoderContext
import factory.ProviderFactory
import flow.Collector
import flow.DataFlow
import flow.MutableState
import flow.SourceFlow
import flow.StateFlows
import functions.Transform
import futures.PendingFuture
import futureutils.FutureCallback
import futureutils.ImmediateFuture
import host.ViewHost
import insets.InsetsAccess
import io.flutter.plugin.editing.InputTargetType
import io.flutter.plugin.editing.SpellCheckPlugin
import io.flutter.plugin.platform.SensitiveContentHandler
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.ConnectionEvent
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import lifecycle.CameraProvider
import localization.LocalizationHelper
import messaging.Messenger
import model.BatchResponse
import provider.Provider
import registry.Registry
import results.Results
import retry.RetryStep
import runtime.Errors
import runtime.Launcher
import ralsavo.ListUpdateTask
import ralsavo.ModeUpdateTask
import app.ralsavo.RalsavoEngine as RalsavoManager
import status.IndexedUpdateTask
import store.DataState
import store.DnsLookupTask
import store.FinalState
import store.ReadFailedState
import store.Store
import store.StoreState
import store.UninitializedState
import support.CameraRuntime
import support.IndexedTask
import support.InitState
import support.LatchedTask
import support.TransportRequest
import symbols.Symbols
import tasks.TaskQueue
import time.Clock
import transforms.TransformTask
import transport.TransportBackend
import usecase.PendingTask
import usecase.StartContinuation
import usecase.UseCaseHost
import usecase.UseCaseState
import util.Atomics
import util.Checks
import util.FutureAdapter
import util.InputChannel
import util.Logging
import util.Threads

/**
 * Most methods cast target to the one type their role expects. Calling a method on an instance
 * built for another kind fails with a ClassCastException, or with a NullPointerException when
 * target was never set.
 */
class ChannelHandler : RetryStep,
  Store,
  CallHandler,
  DataFlow,
  ProviderFactory,
  ConfigSource,
  FutureCallback,
  CommandClientHandler,
  LocalDNSTransport {

  /**
   * Selects the branch taken in onCall and get, and in the first constructor it decides what
   * target starts as.
   */
  val kind: Int
  /**
   * Untyped payload whose real type depends on the constructor used. It is mutable so bindListener
   * can fill it in after construction.
   */
  var target: Any? = null

  /**
   * Example: kind 6 starts a state flow at UninitializedState, kind 22 creates an empty Registry,
   * and kind 27 creates a map. Kind 14 gets an empty list, and every other value, such as 5, gets
   * a counter starting at 0.
   */
  constructor(kind: Int) {
    this.kind = kind
    target = when (kind) {
      6 -> StateFlows.create(UninitializedState.INSTANCE)
      14 -> emptyList<Any?>()
      22 -> Registry()
      // The third argument true puts the map in access order, so reads as well as writes move an
      // entry to the end of iteration.
      27 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
      else -> AtomicInteger(0)
    }
  }

  /**
   * Leaves target null, so an instance built here needs bindListener, or is only used through
   * methods that never read target.
   */
  constructor(kind: Int, flag: Boolean) {
    this.kind = kind
  }

  /**
   * Kind 26 is the role used by lookup and exchange, which read the active network from this
   * manager.
   */
  constructor(manager: ConnectivityManager) {
    kind = 26
    target = manager
  }

  constructor(kind: Int, target: Any?) {
    this.kind = kind
    this.target = target
  }

  constructor(config: MutableConfig) {
    kind = 10
    target = config
  }

  constructor(flag: Boolean) {
    kind = 11
    target = AtomicBoolean(flag)
  }

  /**
   * The host argument is not stored. Only the atomic state, starting at PENDING, is kept for
   * resumeCoroutine and markCreated.
   */
  constructor(host: UseCaseHost) {
    kind = 15
    target = Atomics.atomicOf(UseCaseState.PENDING)
  }

  constructor(viewHost: ViewHost) {
    kind = 19
    target = PluginCall(viewHost)
  }

  /**
   * Registers exactly one method channel: kind 2 gets the spell-check channel, and any other kind
   * gets the sensitive-content channel.
   */
  constructor(messenger: Messenger, kind: Int) {
    this.kind = kind
    if (kind == 2) {
      // The observer is a kind-1 handler whose target is this instance. onCall then reads this
      // instance's target, which stays null until bindListener supplies the plugin.
      val observer = ChannelHandler(1, this)
      val spellCheckChannel = PluginChannel(messenger, "flutter/spellcheck", StandardCodec.INSTANCE)
      spellCheckChannel.setHandler(observer)
    } else {
      val observer = SensitiveContentHandler(29, this)
      val sensitiveContentChannel = PluginChannel(messenger, "flutter/sensitivecontent", StandardCodec.INSTANCE)
      sensitiveContentChannel.setHandler(observer)
    }
  }

  companion object {
    @JvmStatic
    fun bindListener(handler: ChannelHandler, factory: ProviderFactory) {
      if (handler.target != null) {
        throw IllegalStateException()
      }
      handler.target = factory
    }
  }

  /**
   * Wraps the caller's transform in a TransformTask before delegating. Whatever the wrapped store
   * returns, including a coroutine suspension marker, is passed back unchanged.
   */
  override fun updateData(transform: Transform, frame: Continuation<Any?>): Any? {
    return (target as Store).updateData(TransformTask(transform, null, 0), frame)
  }

  override fun data(): DataFlow {
    return (target as Store).data()
  }

  /**
   * Needs a kind-19 handler, whose PluginCall's first element is the view that receives the icon.
   */
  fun setPointerIcon(name: String) {
    val view = (target as PluginCall).first as CursorView
    // The cursor table is built once and shared by every caller
    if (PluginCall.cursorMap == null) {
      val cursors = CursorTable(0)
      cursors.put("alias", 1010)
      cursors.put("allScroll", 1013)
      cursors.put("basic", 1000)
      cursors.put("cell", 1006)
      cursors.put("click", 1002)
      cursors.put("contextMenu", 1001)
      cursors.put("copy", 1011)
      cursors.put("forbidden", 1012)
      cursors.put("grab", 1020)
      cursors.put("grabbing", 1021)
      cursors.put("help", 1003)
      cursors.put("move", 1013)
      cursors.put("none", 0)
      cursors.put("noDrop", 1012)
      cursors.put("precise", 1007)
      cursors.put("text", 1008)
      cursors.put("resizeColumn", 1014)
      cursors.put("resizeDown", 1015)
      cursors.put("resizeDownLeft", 1016)
      cursors.put("resizeDownRight", 1017)
      cursors.put("resizeLeft", 1014)
      cursors.put("resizeLeftRight", 1014)
      cursors.put("resizeRight", 1014)
      cursors.put("resizeRow", 1015)
      cursors.put("resizeUp", 1015)
      cursors.put("resizeUpDown", 1015)
      cursors.put("resizeUpLeft", 1017)
      cursors.put("resizeUpRight", 1016)
      cursors.put("resizeUpLeftDownRight", 1017)
      cursors.put("resizeUpRightDownLeft", 1016)
      cursors.put("verticalText", 1009)
      cursors.put("wait", 1004)
      cursors.put("zoomIn", 1018)
      cursors.put("zoomOut", 1019)
      PluginCall.cursorMap = cursors
    }
    // Unknown names fall back to 1000, the same value "basic" maps to. Several names share one
    // value; for example, "move" and "allScroll" both give 1013.
    val value = PluginCall.cursorMap.getOrDefault(name, 1000) as Int

    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), value))
  }

  @Throws(IOException::class)
  fun sendRequest(request: TransportRequest): TransportResponse {
    val backend = target as TransportBackend

    val url = request.url
    Logging.debug("CctTransportBackend", "Making request to: %s", url)
    val openConnection = url.openConnection() as HttpURLConnection

    // The connect timeout is fixed at 30 seconds, while the read timeout comes from the backend so
    // it can be tuned per instance.
    openConnection.setConnectTimeout(30000)
    openConnection.setReadTimeout(backend.readTimeout)
    openConnection.setDoOutput(true)
    // Redirects are not followed, so a 301, 302 or 307 reaches the status check below and is
    // handed back to the caller with its Location.
    openConnection.setInstanceFollowRedirects(false)
    openConnection.setRequestMethod("POST")
    openConnection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
    openConnection.setRequestProperty("Content-Encoding", "gzip")
    openConnection.setRequestProperty("Content-Type", "application/json")
    openConnection.setRequestProperty("Accept-Encoding", "gzip")

    // The API key header is sent only when the request carries a key; otherwise the request goes
    // out without it.
    val header = request.apiKey
    if (header != null) {
      openConnection.setRequestProperty("X-Goog-Api-Key", header)
    }

    try {
      // Both streams are closed by the use blocks before the status is read, which finishes the
      // gzip trailer so the server receives a complete body.
      openConnection.getOutputStream().use { outputStream ->
        GZIPOutputStream(outputStream).use { gZIPOutputStream ->
          val batch = request.body

          val writer = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
          val config = backend.encoder.config

          // The JSON writer takes all encoder settings from the backend's encoder config, so how
          // the batch is serialized is decided there.
          val httpRequestWriter = JsonEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)

          httpRequestWriter.encode(batch)
          httpRequestWriter.close()
          httpRequestWriter.writer.flush()
        }
      }
    } catch (e: ConnectException) {
      Log.e("TransportRuntime.".plus("CctTransportBackend"), "Couldn't open connection, returning with 500", e)
      return TransportResponse(500, null, 0L)
    } catch (e: UnknownHostException) {
      Log.e("TransportRuntime.".plus("CctTransportBackend"), "Couldn't open connection, returning with 500", e)
      return TransportResponse(500, null, 0L)
    } catch (e: EncodingException) {
      Log.e("TransportRuntime.".plus("CctTransportBackend"), "Couldn't encode request, returning with 400", e)
      return TransportResponse(400, null, 0L)
    } catch (e: IOException) {
      Log.e("TransportRuntime.".plus("CctTransportBackend"), "Couldn't encode request, returning with 400", e)
      return TransportResponse(400, null, 0L)
    }

    // Reading the response code waits for the server's reply. An IOException here is not caught
    // and propagates to the caller, as the throws clause allows.
    val responseCode = openConnection.getResponseCode()
    var logLine = Strings.withPrefix(responseCode, "Status Code: ")
    Log.i("TransportRuntime.".plus("CctTransportBackend"), logLine)
    logLine = "Content-Type: " + openConnection.getHeaderField("Content-Type")
    Log.i("TransportRuntime.".plus("CctTransportBackend"), logLine)
    logLine = "Content-Encoding: " + openConnection.getHeaderField("Content-Encoding")
    Log.i("TransportRuntime.".plus("CctTransportBackend"), logLine)

    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
      val location = openConnection.getHeaderField("Location")
      return TransportResponse(responseCode, URL(location), 0L)
    }
    // Any status other than the three redirects and 200, such as 404 or 503, returns with no URL
    // and zero wait, and the body is left unread.
    if (responseCode != 200) {
      return TransportResponse(responseCode, null, 0L)
    }

    openConnection.getInputStream().use {
      var inputStream = it

      // The body is decompressed only when the server labels it gzip; otherwise the raw stream is
      // parsed.
      if ("gzip" == openConnection.getHeaderField("Content-Encoding")) {
        inputStream = GZIPInputStream(inputStream)
      }
      inputStream.use {
        val inputStreamReader = InputStreamReader(it)

        val requestReader = BufferedReader(inputStreamReader)
        // Only nextRequestWaitMillis is kept from the parsed batch response; the rest of it is
        // discarded.
        val batchResponse = BatchResponse.parse(requestReader)

        return TransportResponse(
          responseCode,
          null,
          batchResponse.nextRequestWaitMillis
        )
      }
    }
  }

  /**
   * A hand-written resume step for a suspend call. Label 1 moves the use-case state from PENDING
   * to CREATING, label 0 throws after rethrowing any stored failure, and any other label reports a
   * resume before invoke.
   */
  fun resumeCoroutine(c: Continuation<Any?>): Any? {
    val continuation: StartContinuation
    // A set sign bit in label marks a continuation this method created earlier and is now
    // resuming. The bit is cleared and the object reused; any other continuation is wrapped in a
    // fresh StartContinuation.
    if (c is StartContinuation && (c.label and Int.MIN_VALUE) != 0) {
      c.label -= Int.MIN_VALUE
      continuation = c
    } else {
      continuation = StartContinuation(this, c)
    }

    val result = continuation.result
    when (continuation.label) {
      0 -> {
        Results.throwOnFailure(result)
        throw NullPointerException()
      }
      1 -> {
        Results.throwOnFailure(result)
        // Only one caller can win the PENDING to CREATING swap. A second caller finds CREATING and
        // throws instead of creating twice.
        if (!(target as AtomicState).compareAndSet(UseCaseState.PENDING, UseCaseState.CREATING)) {
          throw NullPointerException()
        }
        return Unit
      }
    }

    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
    return null
  }

  /**
   * Reads the kind-6 state flow without suspending; the value is whatever updateState last stored.
   */
  fun currentState(): StoreState {
    return (target as MutableState).current() as StoreState
  }

  /**
   * Looks up a string resource by name, optionally in another locale. Example: with a locale
   * string, a copied configuration gets that locale and a context is created from it. The
   * identifier is then searched in the app's own package, and a missing name gives id 0 and
   * returns null.
   */
  fun getStringResource(s: String, s3: String?): String? {
    val b = (target as LocalizationHelper).context

    val context: Context = if (s3 != null) {
      val locale = LocalizationHelper.localeFromString(s3)
      // The configuration is copied so setting the locale does not change the configuration of the
      // original context.
      val config = Configuration(b.getResources().getConfiguration())
      config.setLocale(locale)
      b.createConfigurationContext(config)
    } else {
      b
    }

    val resourceId = context.getResources().getIdentifier(s, "string", b.getPackageName())
    return if (resourceId != 0) {
      context.getResources().getString(resourceId)
    } else {
      null
    }
  }

  /**
   * Tasks already marked done are skipped. Others are removed while holding the pending list's own
   * lock, so concurrent adds and removes do not interleave.
   */
  fun unregister(task: PendingTask) {
    if (task.done) return

    val queue = (target as TaskQueue)
    synchronized(queue.pending) { queue.pending.remove(task) }
  }

  /**
   * A client state of 3 is left as it is; any other value, such as 2 after connected, is reset to
   * 0 before the disconnect is logged.
   */
  fun handleDisconnect(cause: String) {
    val state = (target as RalsavoManager).clientState
    if ((state.current() as Number).toInt() != 3) {
      state.updateState(null, 0)
    }
    Log.i("RalsavoManager", "CommandClient disconnected: ".plus(cause))
  }

  /**
   * getAndSet always stores CREATED before the check. A call out of order therefore leaves the
   * state CREATED and then throws.
   */
  fun markCreated() {
    val state = target as AtomicState
    if (AtomicState.UPDATER.getAndSet(state, UseCaseState.CREATED) != UseCaseState.CREATING) throw NullPointerException()
  }

  // Replaces the stored state unless it is final; a loaded state only gives way to a newer version
  fun updateState(w: StoreState) {
    // Retries until the compare-and-set succeeds, so a concurrent writer causes a recomputation
    // from the newer value. Example: stored data version 3 with w at version 3 stays as it is,
    // while w at version 4 replaces it; a final state is written back unchanged.
    while (true) {
      val s = target as MutableState
      val oldValue = s.current()
      var oldLevel = oldValue as StoreState

      if (oldLevel is ReadFailedState || oldLevel == UninitializedState.INSTANCE) {
        oldLevel = w
      } else if (oldLevel is DataState) {
        if (w.version > oldLevel.version) {
          oldLevel = w
        }
      } else if (oldLevel !is FinalState) {
        // Any other state type ends the loop without writing anything.
        Errors.unreachable()
        break
      }

      // A null value is compared as the Symbols.NULL marker, so the compare-and-set
      // matches what the state actually holds.
      if (s.updateState(oldValue ?: Symbols.NULL, oldLevel)) break
    }
  }

  /**
   * Log clearing is accepted but does nothing in this handler.
   */
  override fun clearLogs() {
  }

  /**
   * The session's handler holds the manager. Setting its client state to 2 here is what
   * handleDisconnect later resets unless the state is 3.
   */
  override fun connected() {
    val state = ((target as ClientSession).handler.target as RalsavoManager).clientState
    state.updateState(null, 2)
    Log.i("RalsavoManager", "CommandClient connected")
  }

  override fun disconnected(s2: String?) {
    (target as ClientSession).handler.handleDisconnect(s2 ?: "")
  }

  /**
   * The result is only cast, which checks that it is null or a Void; nothing else happens on
   * success.
   */
  override fun onSuccess(result: Any?) {
    result as Void?
  }

  /**
   * Kind 1 serves the spell-check channel; every other kind treats target as the text input
   * channel. Every branch ends by calling success, error or notImplemented, except when no handler
   * or plugin is bound yet, in which case the call is never answered.
   */
  override fun onCall(call: PluginCall, result: MethodResult) {
    when (kind) {
      1 -> {
        val ch = (target as ChannelHandler)
        if (ch.target == null) {
          return
        }

        val methodName = call.first as String
        val arguments = call.second
        // Only SpellCheck.initiateSpellCheck is handled; any other method name is reported as not
        // implemented.
        if ("SpellCheck.initiateSpellCheck" != methodName) {
          result.notImplemented()
          return
        }

        try {
          // Arguments arrive as a list of locale then text. Only an IllegalStateException from the
          // plugin is turned into an error reply, and the plugin gets the result to reply on
          // itself.
          val argumentList = arguments as java.util.ArrayList<*>
          val locale = argumentList.get(0) as String
          val text = argumentList.get(1) as String
          (ch.target as SpellCheckPlugin).initiateSpellCheck(locale, text, result)
        } catch (e: IllegalStateException) {
          result.error("error", e.message, null)
        }
      }
      else -> {

        val inputChannel = (target as InputChannel)

        val handler = inputChannel.handler ?: return

        val methodName = call.first as String
        val arguments = call.second

        when (methodName) {
          "TextInput.show" -> {
            val plugin = handler.plugin
            val inputMethodManager = plugin.inputMethodManager
            val view = plugin.view
            val configuration = plugin.configuration
            // A configuration whose input kind is NONE asks for no keyboard, so show hides the
            // keyboard instead of opening it.
            val hidesKeyboard = configuration != null && configuration.inputType.kind == InputKind.NONE

            if (hidesKeyboard) {
              plugin.notifyViewExited()
              inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0)
            } else {
              view.requestFocus()
              inputMethodManager.showSoftInput(view, 0)
            }

            result.success(null)
          }

          "TextInput.hide" -> {
            val plugin = handler.plugin
            val inputTarget = plugin.inputTarget

            // For a physical-display platform view, only the exit notice is sent and the keyboard
            // is left as it is.
            val isPhysicalDisplayView = inputTarget.type == InputTargetType.PHYSICAL_DISPLAY_PLATFORM_VIEW

            if (isPhysicalDisplayView) {
              plugin.notifyViewExited()
            } else {
              val view = plugin.view
              plugin.notifyViewExited()
              plugin.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0)
            }

            result.success(null)
          }

          "TextInput.setClient" -> {
            try {
              // Arguments are a JSON array holding the client id, then the configuration object; a
              // parse failure becomes an error reply.
              val args = arguments as org.json.JSONArray
              val clientId = args.getInt(0)
              val config = args.getJSONObject(1)
              handler.setClient(clientId, InputConfiguration.fromJson(config))
              result.success(null)
            } catch (e: org.json.JSONException) {
              result.error("error", e.message, null)
            } catch (e: NoSuchFieldException) {
              result.error("error", e.message, null)
            }
          }

          "TextInput.setEditingState" -> {
            try {
              val jsonState = arguments as org.json.JSONObject
              val state = EditingState.fromJson(jsonState)
              handler.setEditingState(state)
              result.success(null)
            } catch (e: org.json.JSONException) {
              result.error("error", e.message, null)
            }
          }

          "TextInput.clearClient" -> {
            val plugin = handler.plugin
            val view = plugin.view
            val inputTarget = plugin.inputTarget

            // A virtual-display platform view client is left untouched. Any other client is fully
            // reset and the target set to NO_TARGET, but the reply is success in both cases.
            val isNotVirtualDisplayView = inputTarget.type != InputTargetType.VIRTUAL_DISPLAY_PLATFORM_VIEW

            if (isNotVirtualDisplayView) {
              // The plugin stops listening to the editable first, so clearing the configuration
              // below fires no edits back into it.
              plugin.editable.removeListener(plugin)
              plugin.notifyViewExited()
              plugin.configuration = null
              plugin.updateAutofillConfiguration(null)
              plugin.inputTarget = InputTarget(0, InputTargetType.NO_TARGET)

              if (plugin.inputTarget.type == InputTargetType.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
                plugin.isInputConnectionLocked = false
              }

              plugin.lastClientRect = null

              val insets = InsetsAccess.rootInsets(view)

              if (insets != null && !insets.impl.isVisible(8)) {
                plugin.inputMethodManager.restartInput(view)
              }
            }

            result.success(null)
          }

          "TextInput.setPlatformViewClient" -> {
            try {
              val obj = arguments as org.json.JSONObject
              val viewId = obj.getInt("platformViewId")
              val usesVirtualDisplay = obj.optBoolean("usesVirtualDisplay", false)
              handler.setPlatformViewClient(viewId, usesVirtualDisplay)
              result.success(null)
            } catch (e: org.json.JSONException) {
              result.error("error", e.message, null)
            }
          }

          "TextInput.requestAutofill" -> {
            val plugin = handler.plugin
            val view = plugin.view

            // Autofill needs Android O or later; on older versions the call still replies success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              val autofillManager = plugin.autofillManager
              val client = plugin.autofillConfiguration

              if (autofillManager != null && client != null) {
                // The view-relative client rect is shifted to screen coordinates. Example: rect
                // (10, 20, 110, 60) in a view at screen (0, 200) becomes (10, 220, 110, 260), and
                // the unique id's hash serves as the virtual child id.
                val focusedId = plugin.configuration.autofill.uniqueId

                val location = IntArray(2)
                view.getLocationOnScreen(location)

                val rect = Rect(plugin.lastClientRect)
                rect.offset(location[0], location[1])

                autofillManager.notifyViewEntered(view, focusedId.hashCode(), rect)
              }
            }

            result.success(null)
          }

          "TextInput.setEditableSizeAndTransform" -> {
            try {
              val obj = arguments as org.json.JSONObject
              val width = obj.getDouble("width")
              val height = obj.getDouble("height")

              val matrix = obj.getJSONArray("transform")
              // The transform must hold 16 numbers, a 4 by 4 matrix; a shorter array throws
              // JSONException and yields an error reply.
              val values = DoubleArray(16)
              for (i in 0 until 16) {
                values[i] = matrix.getDouble(i)
              }

              handler.setEditableSizeAndTransform(width, height, values)
              result.success(null)
            } catch (e: org.json.JSONException) {
              result.error("error", e.message, null)
            }
          }

          "TextInput.finishAutofillContext" -> {
            // true commits the autofill context and false cancels it. Without an autofill manager
            // or below Android O, nothing is done but success is still sent.
            val shouldSave = arguments as Boolean

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              val autofillManager = handler.plugin.autofillManager
              if (autofillManager != null) {
                if (shouldSave) {
                  autofillManager.commit()
                } else {
                  autofillManager.cancel()
                }
              }
            }

            result.success(null)
          }

          "TextInput.sendAppPrivateCommand" -> {
            try {
              val commandMap = arguments as org.json.JSONObject
              val action = commandMap.getString("action")
              val data = commandMap.getString("data")

              var extras: Bundle? = null
              // Extras are attached only for non-empty data, so an empty string sends the command
              // with no bundle.
              if (data != null && data.isNotEmpty()) {
                extras = Bundle().apply {
                  putString("data", data)
                }
              }

              val plugin = handler.plugin
              val inputMethodManager = plugin.inputMethodManager
              val imeView = plugin.view
              inputMethodManager.sendAppPrivateCommand(imeView, action, extras)

              result.success(null)
            } catch (e: org.json.JSONException) {
              result.error("error", e.message, null)
            }
          }

          else -> {
            result.notImplemented()
          }
        }
      }
    }
  }

  /**
   * Reports true on Android Q and later, false on older versions.
   */
  override fun raw(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  }

  /**
   * Blocks the calling thread until the lookup task on the current active network finishes.
   */
  override fun lookup(context: ExchangeContext, s2: String, s3: String) {
    val activeNetwork = (target as ConnectivityManager).activeNetwork
    Launcher.runBlocking(DnsLookupTask(activeNetwork, this, context, s2, s3, null))
  }

  override fun exchange(context: ExchangeContext, bs: ByteArray) {
    val activeNetwork = (target as ConnectivityManager).activeNetwork
    // With no active network the exchange fails at once with error code 2 and no task is started.
    if (activeNetwork == null) {
      context.errorCode(2)
      return
    }

    Launcher.runBlocking(SuspendTask(context, activeNetwork, bs, null, 14))
  }

  /**
   * Kind 13 delegates to the factory installed by bindListener and throws if none was bound. Every
   * other kind builds a new ContextFactory from the held context with two clocks on each call.
   */
  override fun get(): Any? {
    when (kind) {
      13 -> {
        val provider: Provider? = target as ProviderFactory?
        if (provider == null) {
          throw IllegalStateException()
        }
        return provider.get()
      }
      else -> {
        val context = (target as ContextHolder).value as Context
        val primaryClock = Clock(25)
        val secondaryClock = Clock(24)
        return ContextFactory(context, primaryClock, secondaryClock)
      }
    }
  }

  override fun getMutableConfig(): MutableConfig {
    return target as MutableConfig
  }

  /**
   * Clears a camera provider after a failure in three steps. A task first runs on the main thread,
   * waiting up to 30 seconds when called from another thread. The runtime is then shut down, and
   * finally the provider's bookkeeping is reset and configure is called with nulls.
   */
  override fun onFailure(error: Throwable) {
    val provider = target as CameraProvider
    val task = IndexedTask(21, provider)
    if (Threads.isMainThread()) {
      task.run()
    } else {
      val latch = CountDownLatch(1)
      // post returns false when the main looper cannot accept the task, and checkState then fails
      // instead of waiting on a latch that would never count down.
      Checks.checkState("Unable to post to main thread", Handler(Looper.getMainLooper()).post(LatchedTask(18, task, latch)))
      try {
        if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
          throw IllegalStateException("Timeout to wait main thread execution")
        }
      } catch (e: InterruptedException) {
        throw WrappedException(e)
      }
    }

    val runtime = provider.runtime
    val future: PendingFuture = if (runtime != null) {
      // Registry entries owned by this provider are dropped before the runtime state is changed.
      runtime.registry.entries.removeAll { (it as RegistryEntry).owner.equals(provider) }

      val current = provider.runtime
      synchronized(current.lock) {
        current.handler.removeCallbacksAndMessages("retry_token")
        // Ordinal 0 moves straight to SHUTDOWN with an empty future, and 1 throws because the
        // runtime is still initializing. For 2 or 3 the worker thread is stopped and a new
        // shutdown future is created; any other ordinal returns the shutdown future already
        // stored.
        val ordinal = current.state.ordinal
        if (ordinal != 0) {
          if (ordinal == 1) {
            throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
          }
          if (ordinal == 2 || ordinal == 3) {
            current.state = InitState.SHUTDOWN
            CameraRuntime.quitThread(current.workerThread)
            current.shutdownFuture = FutureAdapter.getFuture(ResolverTask(1, current))
          }
          current.shutdownFuture
        } else {
          current.state = InitState.SHUTDOWN
          ImmediateFuture.EMPTY
        }
      }
    } else {
      ImmediateFuture.EMPTY
    }

    // The provider's futures and collections are reset under its lock so other readers never see a
    // half-cleared provider. configure runs after the lock is released.
    synchronized(provider.lock) {
      provider.initFuture = null
      provider.shutdownFuture = future
      provider.cameras.clear()
      provider.owners.clear()
    }
    provider.configure(null, null)
  }

  /**
   * Null entries from the iterator are skipped and a null current mode becomes an empty string.
   * The list and mode are then handed to a task launched on the manager's scope.
   */
  override fun initializeClashMode(iterator: StringIterator?, s2: String?) {
    val modeList = ArrayList<String>()

    if (iterator != null) {
      while (iterator.hasNext()) {
        val next = iterator.next() ?: continue
        modeList.add(next)
      }
    }

    val currentMode = s2 ?: ""
    val handler = (target as ClientSession).handler
    val manager = handler.target as RalsavoManager
    Launcher.launch(manager.scope, null, null, SuspendTask(manager, modeList, currentMode, null, 12), 3)
  }

  override fun setDefaultLogLevel(level: Int) {
  }

  override fun updateClashMode(s2: String?) {
    // A null mode is ignored, so no update task is launched.
    s2 ?: return
    val handler = (target as ClientSession).handler
    val manager = handler.target as RalsavoManager
    Launcher.launch(manager.scope, null, null, ModeUpdateTask(manager, s2, null, 0), 3)
  }

  /**
   * An event with a connection becomes a full map, and one without becomes a short map only when
   * it has a non-empty id and a nonzero closedAt. Any other event is dropped, and nothing is
   * launched when the collected list is empty.
   */
  override fun writeConnectionEvents(events: ConnectionEvents?) {
    if (events == null) return
    val list = ArrayList<Any>()

    val iterator = events.iterator()

    if (iterator != null) {
      while (iterator.hasNext()) {
        val next: ConnectionEvent = iterator.next() ?: continue
        val connection = next.getConnection()

        if (connection != null) {
          val chainBuilder = StringBuilder()
          // A failing chain() call leaves the chain empty
          val chainIterator = runCatching { connection.chain() }.getOrNull()

          if (chainIterator != null) {
            while (chainIterator.hasNext()) {
              if (chainBuilder.length > 0) {
                // Hops are joined with an arrow; for example, hops a, b, c become "a → b → c".
                chainBuilder.append(" \u2192 ")
              }
              val part = chainIterator.next() ?: continue
              chainBuilder.append(part)
            }
          }

          val chainStr = chainBuilder.toString()
          val fields = arrayOf(("id" to (connection.getID() ?: "")), ("inbound" to (connection.inbound ?: "")), ("inboundType" to (connection.inboundType ?: "")), ("ipVersion" to connection.ipVersion), ("network" to (connection.network ?: "")), ("source" to (connection.source ?: "")), ("destination" to (connection.destination ?: "")), ("domain" to (connection.domain ?: "")), ("protocol" to (connection.protocol ?: "")), ("outbound" to (connection.outbound ?: "")), ("outboundType" to (connection.outboundType ?: "")), ("createdAt" to connection.createdAt), ("uplinkTotalBytes" to connection.uplinkTotal), ("downlinkTotalBytes" to connection.downlinkTotal), ("rule" to (connection.rule ?: "")), ("chain" to chainStr))

          val map = mutableMapOf<String, Any?>()
          for ((k, v) in fields) {
            map[k] = v
          }
          // closedAt is added only when nonzero, so a connection that is still open has no
          // closedAt key.
          if (connection.closedAt != 0L) {
            map["closedAt"] = connection.closedAt
          }
          list.add(map)
        } else if (next.id?.isNotEmpty() == true && next.closedAt != 0L) {
          // For a closed event without connection details, the uplink and downlink deltas are sent
          // under the total-bytes keys.
          val closedFields = arrayOf(("id" to next.id), ("closedAt" to next.closedAt), ("uplinkTotalBytes" to next.uplinkDelta), ("downlinkTotalBytes" to next.downlinkDelta))

          val map = mutableMapOf<String, Any?>()
          for ((k, v) in closedFields) {
            map[k] = v
          }
          list.add(map)
        }
      }
      // This check and the launch only run when the events object gave a non-null iterator.
      if (list.isEmpty()) return

      val handler = (target as ClientSession).handler
      val manager = handler.target as RalsavoManager
      Launcher.launch(manager.scope, null, null, ListUpdateTask(manager, list, null, 0), 3)
    }
  }

  /**
   * Levels 0 to 6 map to names, with 2 and any unknown level reported as "info". Empty or null
   * input launches nothing.
   */
  override fun writeLogs(iterator: LogIterator?) {
    val session = target as ClientSession
    iterator ?: return
    val list = ArrayList<Any>()

    while (iterator.hasNext()) {
      val next = iterator.next() ?: continue
      val levelName = when (next.level) {
        0 -> "trace"
        1 -> "debug"
        3 -> "warn"
        4 -> "error"
        5 -> "fatal"
        6 -> "panic"
        else -> "info"
      }
      // The time is taken when this method sees the entry, not from the log entry itself.
      val fields = arrayOf(("level" to levelName), ("message" to (next.message ?: "")), ("time" to System.currentTimeMillis()))
      val map = mutableMapOf<String, Any?>()
      for ((k, v) in fields) {
        map[k] = v
      }
      list.add(map)
    }
    if (list.isEmpty()) return
    val manager = session.handler.target as RalsavoManager
    Launcher.launch(manager.scope, null, null, ListUpdateTask(manager, list, null, 2), 3)
  }

  /**
   * Unlike logs and connection events, groups are sent even when the resulting list is empty, so
   * an empty group list still reaches the manager.
   */
  override fun writeGroups(iterator: OutboundGroupIterator?) {
    iterator ?: return

    val groupList = ArrayList<Any>()

    while (iterator.hasNext()) {
      val next = iterator.next() ?: continue

      val itemList = ArrayList<Any>()
      val items = next.getItems()
      if (items != null) {
        while (items.hasNext()) {
          val item = items.next() ?: continue
          val fields = arrayOf(("tag" to (item.tag ?: "")), ("type" to (item.type ?: "")), ("urlTestDelayMs" to item.urlTestDelay), ("urlTestTime" to item.urlTestTime))
          val map = mutableMapOf<String, Any?>()
          for ((k, v) in fields) {
            map[k] = v
          }
          itemList.add(map)
        }
      }

      val groupFields = arrayOf(("tag" to (next.getTag() ?: "")), ("type" to (next.getType() ?: "")), ("selectable" to next.selectable), ("selected" to (next.getSelected() ?: "")), ("isExpand" to next.isExpand), ("items" to itemList))
      val groupMap = mutableMapOf<String, Any?>()
      for ((k, v) in groupFields) {
        groupMap[k] = v
      }
      groupList.add(groupMap)
    }

    val handler = (target as ClientSession).handler
    val manager = handler.target as RalsavoManager
    Launcher.launch(manager.scope, null, null, ListUpdateTask(manager, groupList, null, 1), 3)
  }

  override fun writeOutbounds(iterator: OutboundGroupItemIterator?) {
  }

  /**
   * Eight counters from the status message are copied into a map. The map is stored as the
   * session's last status and then passed to a launched update task.
   */
  override fun writeStatus(message: StatusMessage?) {
    message ?: return
    val fields = arrayOf(("uplinkBps" to message.uplink), ("downlinkBps" to message.downlink), ("uplinkTotalBytes" to message.uplinkTotal), ("downlinkTotalBytes" to message.downlinkTotal), ("memoryBytes" to message.memory), ("goroutines" to message.goroutines), ("connectionsIn" to message.connectionsIn), ("connectionsOut" to message.connectionsOut))

    val map = mutableMapOf<String, Any?>()
    for ((k, v) in fields) {
      map[k] = v
    }

    (target as ClientSession).lastStatus = map
    val handler = (target as ClientSession).handler
    val manager = handler.target as RalsavoManager
    Launcher.launch(manager.scope, null, null, IndexedUpdateTask(manager, map, null, 13), 3)
  }

  /**
   * Collects from the wrapped flow through a ForwardingCollector. A suspension marker is passed
   * back so the caller suspends, and completion returns Unit.
   */
  override fun collect(collector: Collector, continuation: Continuation<Any?>): Any? {
    val result = (target as SourceFlow).collect(ForwardingCollector(collector, 1), continuation)

    if (result == COROUTINE_SUSPENDED) return result

    return Unit
  }
}
