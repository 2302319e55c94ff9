/*
 * Drives a VPN or proxy service from the app side and tracks it through a single integer state.
 * `start` moves the state from 0 to 1, packs a `StartConfig` into a JSON intent extra and starts
 * the matching service. It then suspends until something else calls `setState` with 0 or 2. `stop`
 * and `close` take down the command session and whichever service instance exists, and
 * `setState(0)` also closes the session. The companion keeps the most recently constructed engine,
 * and each read-only flow is backed by a mutable flow that code holding the engine can emit into.
 */
package app.ralsavo

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import dev.amirzr.ralsavo.service.RalsavoProxyService
import dev.amirzr.ralsavo.service.RalsavoVPNService

import flow.StateFlows

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

class RalsavoEngine(val context: Context) {

    companion object {
        /**
         * Volatile, so a thread reading `instance` sees the engine stored by `init` on another
         * thread; each new engine replaces the previous one.
         */
        @Volatile
        var instance: RalsavoEngine? = null

        val config: RalsavoSettings = RalsavoSettings()
    }

    /**
     * 0 means stopped, 1 means a start was requested and 2 means the start succeeded. A state flow
     * ignores a write of its current value, so collectors see only changes.
     */
    val engineState = MutableStateFlow(0)
    val state: StateFlow<Int> = engineState

    /**
     * With no replay and no buffer, `emit` suspends until every current subscriber takes the
     * value, and values sent with no subscribers are lost.
     */
    val eventFlow = MutableSharedFlow<Any?>(replay = 0)
    val events: SharedFlow<Any?> = eventFlow

    /**
     * Up to 128 log values can wait for slow collectors, so `tryEmit` succeeds until that buffer
     * fills.
     */
    val logFlow = MutableSharedFlow<Any?>(extraBufferCapacity = 128)
    val logs: SharedFlow<Any?> = logFlow

    val trafficFlow = MutableSharedFlow<Any?>(replay = 0)
    val traffic: SharedFlow<Any?> = trafficFlow

    val statsFlow = MutableSharedFlow<Any?>(replay = 0)
    val stats: SharedFlow<Any?> = statsFlow

    val groupsFlow = MutableSharedFlow<Any?>(replay = 0)
    val groups: SharedFlow<Any?> = groupsFlow

    val connectionsFlow = MutableSharedFlow<Any?>(replay = 0)
    val connections: SharedFlow<Any?> = connectionsFlow

    /**
     * Same buffering as `logFlow`, sized for 32 pending alerts.
     */
    val alertFlow = MutableSharedFlow<Any?>(extraBufferCapacity = 32)
    val alerts: SharedFlow<Any?> = alertFlow

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main runs
     * launched work on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Cleared only by `close`, which cancels the session's scope first.
     */
    var commandSession: CommandSession? = null
    /**
     * `awaitStartResult` takes its failure cause from this callback's `error`.
     */
    val callback: ServiceCallback = ServiceCallback(21, this)

    // The command client's state: 2 once connected, back to 0 on a disconnect unless it is 3.
    val clientState = StateFlows.create(0)

    init {
        instance = this
        RalsavoSettings.setup(context)
    }

    /**
     * Waits until the service reports: state 2 is a start, state 0 a failure with the service's error.
     */
    suspend fun awaitStartResult(): Result<Unit> =
        if (state.first { it != 1 } == 2) Result.success(Unit)
        else Result.failure(callback.error ?: IllegalStateException("Service stopped"))

    /**
     * The VPN service is tried when no proxy service instance exists; with neither, the reload
     * does nothing.
     */
    fun serviceReload(config: String) {
        RalsavoProxyService.proxyInstance?.reload(config) ?: RalsavoVPNService.vpnInstance?.reload(config)
    }

    /**
     * Reloads libbox's setup options with the memory-limit settings of [startConfig], starts the
     * VPN or proxy service and awaits the start result within [timeout] milliseconds.
     */
    suspend fun start(startConfig: StartConfig, timeout: Long): Result<Unit> {
        // Only a stopped engine launches a service; in states 1 or 2 the call just waits for the
        // result, so a second `start` during startup joins the pending one.
        if (this.engineState.value == 0) {
            val (memoryLimitEnabled, memoryLimitMb, killConnectionsOnLimit) = startConfig.memoryLimit
            // A failed options reload is only logged, and the service is still started.
            if (RalsavoSettings.enabled) {
                try {
                    val opts = SetupOptions().apply {
                        setBasePath(RalsavoSettings.basePath)
                        setWorkingPath(RalsavoSettings.workingPath)
                        setTempPath(RalsavoSettings.tempPath)

                        setFixAndroidStack(true)
                        setDebug(false)

                        setCommandServerListenPort(RalsavoSettings.listenPort)
                        setCommandServerSecret(RalsavoSettings.secret)

                        setLogMaxLines(3000)

                        setOomKillerEnabled(memoryLimitEnabled)
                        // Megabytes become bytes, for example 256 gives 268,435,456.
                        setOomMemoryLimit(memoryLimitMb * 1048576L)
                        // The flag is inverted: killing connections on the limit leaves the OOM
                        // killer enabled.
                        setOomKillerDisabled(!killConnectionsOnLimit)
                    }
                    Libbox.reloadSetupOptions(opts)
                } catch (e: Exception) {
                    Log.e("RalsavoEngine", "Failed to reload memory settings", e)
                }
            }

            // Destructuring goes by component order, so reordering `StartConfig`'s properties
            // would silently swap these values.
            val (configContent, mode, allowBypass, systemProxy, perAppProxy, perAppMode, perAppList) = startConfig
            val (channelName, title, showTrafficStats, showStopButton, stopButtonLabel) = startConfig.notification
            val killSwitch = startConfig.killSwitch

            // Any mode other than "proxy", including an unknown one, selects the VPN service.
            val intent = when (mode) {
                "proxy" -> Intent(this.context, RalsavoProxyService::class.java)
                else -> Intent(this.context, RalsavoVPNService::class.java)
            }

            // The memory keys are merged in with `+`, and no key appears in both maps.
            val json = JSONObject(
                mapOf(
                    "config" to configContent,
                    "networkMode" to mode,
                    "allowBypass" to allowBypass,
                    "systemProxyEnabled" to systemProxy,
                    "perAppProxyEnabled" to perAppProxy,
                    "perAppProxyMode" to perAppMode,
                    "perAppProxyList" to perAppList,
                    "notification" to mapOf(
                        "channelName" to channelName,
                        "title" to title,
                        "showTrafficStats" to showTrafficStats,
                        "showStopButton" to showStopButton,
                        "stopButtonLabel" to stopButtonLabel,
                    ),
                    "killSwitch" to killSwitch,
                ) + mapOf(
                    "enableMemoryLimit" to memoryLimitEnabled,
                    "memoryLimitMb" to memoryLimitMb,
                    "killConnectionsOnLimit" to killConnectionsOnLimit,
                )
            )

            intent.putExtra(
                "service_start_config_json",
                json.toString()
            )

            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                ServiceStarter.start(this.context, intent)
            } else {
                this.context.startService(intent)
            }

            // This runs only after the start call returns, so if launching throws, the state stays
            // 0.
            this.engineState.value = 1
        }

        // withTimeout also throws for a non-positive timeout.
        return try {
            // Suspends while the state is 1; a later `setState(2)` gives success, and
            // `setState(0)` gives the callback's error.
            withTimeout(timeout) { awaitStartResult() }
        } catch (e: TimeoutCancellationException) {
            // The state is left at 1 here and nothing is stopped, so a later `start` keeps waiting
            // on the same launch.
            Result.failure(RuntimeException("Service start timed out after ${timeout}ms"))
        }
    }

    fun stop() {
        // Dropping the command client first means no session outlives the service it talks to.
        this.close()

        val vService = RalsavoVPNService.vpnInstance
        val pService = RalsavoProxyService.proxyInstance

        when {
            // If both instances exist, only the VPN service is stopped.
            null != vService -> vService.stopEngine()
            null != pService -> {
                if (pService.stopping) {
                    // A shutdown is already in flight: only make sure the service goes down.
                    runCatching {
                        pService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                        pService.stopSelf()
                    }
                } else {
                    // Set first, so a repeated `stop` takes the shorter branch above.
                    pService.stopping = true
                    pService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    pService.engine.setState(0)
                    pService.stopSelf()

                    val hub = pService.hubBox
                    // The reference is cleared before the background stop, so later code in the
                    // service no longer sees a box being shut down.
                    pService.hubBox = null

                    pService.proxyHandle?.close()
                    pService.proxyHandle = null

                    // The hub box is stopped on its own thread.
                    hub?.let { box ->
                        Thread(StopRunnable(pService, box, 1), "hub-proxy-box-stop").start()
                    }
                }
            }

            else -> {
                this.context.stopService(Intent(this.context, RalsavoVPNService::class.java))
                this.context.stopService(Intent(this.context, RalsavoProxyService::class.java))
                // No service will report the stop, so the requested start is dropped here.
                this.setState(0)
            }
        }
    }

    /**
     * Safe to call twice: with no session it only clears the field. A failing disconnect is
     * swallowed so the session is still dropped.
     */
    fun close() {
        val session = commandSession
        if (null != session) {
            session.scope.cancel()

            runCatching { session.client?.disconnect() }
            session.client = null
            session.groups = emptyList()
        }
        commandSession = null
    }

    fun launchService(config: String) {
        // The reload runs as a coroutine on the main thread, not in the caller's frame.
        scope.launch { serviceReload(config) }
    }

    fun setState(newState: Int) {
        this.engineState.value = newState
        // Any move to 0, whether a failure, a stop or a reset, also ends the command session.
        if (0 == newState) this.close()
    }
}
