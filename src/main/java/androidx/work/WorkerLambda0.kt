/*
 * WorkerLambda0 is a Function0 whose invoke uses classId to choose one branch, casts the bound
 * target to the type that branch needs, and then does one action or builds one value. Examples are
 * calling doWork, opening an in-memory SQLite database, opening encrypted preferences, waiting for
 * a shell process to exit, and building log text. The class holds no state beyond the two
 * constructor values, so invoking it again repeats the action. Callers must pair each id with a
 * target of the matching type.
 */
package androidx.work

import android.content.Context
import androidx.sqlite.SQLiteDriver
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.utils.EnqueueRunnable
import cn.com.cyvera.baselib.llm.EncryptedModelProviderSecretStore
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.privileged.PrivilegedShellSessionManager
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.activity.MainActivity
import cn.com.cyvera.bot.activity.QuickLogWidgetSettingsActivity
import cn.com.cyvera.bot.agent.ScheduledTaskReminderOverlay
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfileStore
import cn.com.cyvera.bot.agent.runtime.NaCloudRuntime
import cn.com.cyvera.bot.agent.runtime.currentOwnerPrefix
import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.plugin.OmniPluginProviderRegistry
import cn.com.cyvera.bot.plugin.official.OmniVlmLiteProvider
import cn.com.cyvera.bot.plugin.official.SandboxBundlePlugin
import cn.com.cyvera.bot.terminal.EmbeddedTerminalAutoStartManager
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.rpc.JsonRpcResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext

/**
 * Shared lambda body bound to one target object; [classId] selects which body runs.
 */
class WorkerLambda0(val classId: Int, val target: Any?) : Function0<Any?> {

    /**
     * Nothing checks the target at construction, so a mismatched id and target fails with
     * ClassCastException only when invoke runs.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> (target as Worker).doWork()
            // ":memory:" is SQLite's name for a temporary database that is not stored in a file.
            1 -> (target as SQLiteDriver).open(":memory:")
            7 -> {
                EnqueueRunnable.enqueue(target as WorkContinuationImpl)
                // Branches that only act return Unit so that every branch gives a value of type
                // Any?.
                Unit
            }
            8 -> (target as EncryptedModelProviderSecretStore).openPreferences()
            9 -> {
                val session = target as PrivilegedShellSessionManager.ShellSession
                // waitFor blocks the calling thread until the process ends. runCatching turns any
                // throw, such as an interrupt, into a null exit code, which selects the message
                // without a code.
                val exitCode: Int? = runCatching { session.managed.process.waitFor() }.getOrNull()
                session.handleProcessClosed(
                    if (exitCode == null) {
                        "The privileged shell session exited."
                    } else {
                        "The privileged shell session exited with code $exitCode."
                    }
                )
                Unit
            }
            10 -> (target as App).cloudServiceAccess()
            11 -> EmbeddedTerminalAutoStartManager(target as MainActivity)
            12 -> {
                (target as QuickLogWidgetSettingsActivity).finish()
                Unit
            }
            13 -> {
                (target as CoroutineContext).ensureActive()
                Unit
            }
            14 -> {
                val appContext = (target as AcpAgentProfileStore).appContext
                // Throws IllegalArgumentException when the store has no context, before any key is
                // built.
                requireNotNull(appContext)
                // The master key uses AES256_GCM. Preference names are encrypted with
                // deterministic AES256_SIV, so the same name always maps to the same stored entry,
                // and values are encrypted with AES256_GCM.
                val keyBuilder = MasterKey.Builder(appContext)
                keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                EncryptedSharedPreferences.create(
                    appContext,
                    "acp_agent_config_history",
                    keyBuilder.build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
            16 -> currentOwnerPrefix((target as NaCloudRuntime).appContext)
            15 -> {
                val profile = target as ModelProviderProfile
                val storedProfile = ModelProviderConfigStore.getProfile(profile.id)
                // The ?. call turns a missing stored profile into false instead of throwing. Only
                // the stored copy's sourceType is checked, not the sourceType of the profile
                // passed in.
                storedProfile?.sourceType == "chatgpt_oauth"
            }
            17 -> OmniPluginProviderRegistry.providers((target as OmniPluginHost).applicationContext)
            21 -> SandboxBundlePlugin(target as OmniVlmLiteProvider).handler
            // Mode 0 is Context.MODE_PRIVATE, as in the branch below.
            23 -> (target as EmbeddedTerminalAutoStartManager).context
                .getSharedPreferences("embedded_terminal_auto_start", 0)
            24 -> (target as Context)
                .getSharedPreferences("embedded_terminal_sessions", 0)
            25 -> {
                (target as ScheduledTaskReminderOverlay).hide()
                Unit
            }
            // This branch and the ones below only build text from the target. They check nothing
            // and throw only when the cast fails.
            26 -> "Assertion failed: initializingSessionsCount should be positive, got " +
                (target as Client.SessionsStorage).initializingSessionsCount
            27 -> "Received prompt response: " + (target as PromptResponse)
            // Any id without a branch, such as 2 to 6 or 22, falls to the else branch, which
            // requires the target to be a Job.
            28 -> "Received response for unknown request ID: " + (target as JsonRpcResponse).id
            else -> "Canceling pending incoming request: " + (target as Job).key
        }
    }
}
