package cn.com.cyvera.bot.terminal

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.App
import com.ai.assistance.operit.terminal.TerminalManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.rk.settings.Preference
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import io.flutter.plugin.common.MethodCall
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Makes a terminal distribution ready (download, unpack, prepare), one at a time, and keeps the state of
 * the latest run for the install service's notification: listeners hear of each change on the main thread.
 */
object EmbeddedTerminalInitCoordinator {
    private const val TAG = "EmbeddedTerminalInit"

    /** How preparing a distribution ended. */
    data class Result(val success: Boolean, val distribution: String, val message: String?) {
        fun toMap(): Map<String, Any?> = mapOf("success" to success, "distribution" to distribution, "message" to message)
    }

    private data class State(
        val running: Boolean = false,
        val stage: String = "idle",
        val completed: Boolean = false,
        val success: Boolean = false,
        val distribution: String? = null,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L,
        val message: String? = null,
    )

    val listenerLock = Any()
    val listeners: MutableCollection<(Map<String, Any?>) -> Unit> = LinkedHashSet()

    @Volatile
    private var state = State()
    private val prepareMutex = Mutex()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * running, stage (idle, preparing, downloading, configuring, ready or failed), completed, success,
     * distribution, downloadedBytes, totalBytes (-1 when unknown) and message (why it failed).
     */
    fun buildSnapshot(): Map<String, Any?> = state.let {
        mapOf(
            "running" to it.running,
            "stage" to it.stage,
            "completed" to it.completed,
            "success" to it.success,
            "distribution" to it.distribution,
            "downloadedBytes" to it.downloadedBytes,
            "totalBytes" to it.totalBytes,
            "message" to it.message,
        )
    }

    /** Prepares the selected distribution again, installing it when it is missing. */
    suspend fun retry() {
        prepareDistribution(App.getInstance(), TerminalDistribution.selected())
    }

    /**
     * Downloads and unpacks the distribution when it is not installed, then prepares it. The install
     * service shows the progress meanwhile.
     */
    suspend fun prepareDistribution(context: Context, spec: TerminalDistribution.Spec): Result = prepareMutex.withLock {
        val app = context.applicationContext
        update(State(running = true, stage = "preparing", distribution = spec.id))
        startInstallService(app)
        try {
            if (!EmbeddedRuntimeInstaller.isDistributionInstalled(app, spec)) {
                update(state.copy(stage = "downloading"))
                EmbeddedRuntimeInstaller.install(app, spec) { done, total ->
                    val before = downloadPercent(buildSnapshot())
                    state = state.copy(downloadedBytes = done, totalBytes = total)
                    if (downloadPercent(buildSnapshot()) != before) update(state)
                }
            }
            update(state.copy(stage = "configuring"))
            check(TerminalManager.getInstance(app).initializeEnvironment(spec)) { "${spec.displayName} 终端环境配置失败" }
            update(state.copy(running = false, stage = "ready", completed = true, success = true))
            Result(true, spec.id, null)
        } catch (e: CancellationException) {
            update(state.copy(running = false, stage = "failed", completed = true, success = false, message = e.message))
            throw e
        } catch (e: Exception) {
            OmniLog.e(TAG, "Preparing ${spec.id} failed", e)
            update(state.copy(running = false, stage = "failed", completed = true, success = false, message = e.message))
            Result(false, spec.id, e.message)
        }
    }

    private fun update(next: State) {
        state = next
        val snapshot = buildSnapshot()
        val current = synchronized(listenerLock) { listeners.toList() }
        mainHandler.post { current.forEach { it(snapshot) } }
    }

    private fun startInstallService(context: Context) {
        val intent = Intent(context, EmbeddedTerminalInstallService::class.java)
            .setAction(EmbeddedTerminalInstallService.ACTION_OBSERVE)
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            // Android may refuse to start it from the background; the install goes on without it.
            OmniLog.w(TAG, "Could not start the install service", e)
        }
    }

    /**
     * Every path replies once to the method-channel wrapper, always on the main dispatcher. The
     * reply is the id when the distribution is already selected or the switch succeeds, the
     * prepare result map when preparation fails, or a TERMINAL_DISTRIBUTION_ERROR when any
     * exception is thrown.
     */
    suspend fun switchTerminalDistribution(call: MethodCall, context: Context, wrapper: MethodResultWrapper) {
        try {
            // Trims the requested id and lowercases it in the root locale, so " Foo " becomes
            // "foo". A missing argument gives null, which matches no supported id and is reported
            // through the catch block.
            val requested = call.argument<String>("distribution")?.trim()?.lowercase(Locale.ROOT)
            val spec = TerminalDistribution.supported.firstOrNull { it.id == requested }
                ?: throw IllegalArgumentException("Unsupported terminal distribution: $requested")
            // Choosing the distribution that is already selected succeeds without preparing
            // anything or closing open sessions.
            if (TerminalDistribution.selected().id == spec.id) {
                withContext(Dispatchers.Main) { wrapper.success(spec.id) }
                return
            }
            val result = prepareDistribution(context, spec)
            if (!result.success) {
                withContext(Dispatchers.Main) { wrapper.success(result.toMap()) }
                return
            }
            // Sessions are closed only after preparation has succeeded, and the preferences are
            // written after that. A working mode of 2 stores 2 under terminal_distribution, and
            // any other mode stores 0; for example, mode 1 stores 0 there and 1 under workingMode.
            TerminalManager.getInstance(context).closeAllSessions()
            Preference.setInt("terminal_distribution", if (spec.workingMode == 2) 2 else 0)
            Preference.setInt("workingMode", spec.workingMode)
            withContext(Dispatchers.Main) { wrapper.success(spec.id) }
        } catch (e: Exception) {
            OmniLog.e("[PlatformManager]", "Error switching terminal distribution", e)
            withContext(Dispatchers.Main) { wrapper.error("TERMINAL_DISTRIBUTION_ERROR", e.message, null) }
        }
    }
}
