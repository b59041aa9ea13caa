package androidx.work

import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.view.MenuHostHelper
import cn.com.cyvera.baselib.llm.EncryptedModelProviderSecretStore
import androidx.navigation.`Navigator$$ExternalSyntheticLambda1`
import androidx.room.coroutines.PassthroughConnectionPool
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper
import androidx.sqlite.driver.SupportSQLiteDriver
import androidx.window.core.ConsumerAdapter
import androidx.window.core.Version
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.utils.EnqueueRunnable
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.privileged.PrivilegedShellSessionManager
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.activity.MainActivity
import cn.com.cyvera.bot.activity.QuickLogWidgetSettingsActivity
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfileStore
import cn.com.cyvera.bot.agent.runtime.NaCloudRuntime
import cn.com.cyvera.bot.agent.runtime.currentOwnerPrefix
import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.plugin.OmniPluginProviderRegistry
import cn.com.cyvera.bot.plugin.official.OmniFlowManagementToolHandler
import cn.com.cyvera.bot.plugin.official.OmniLinkAgentEventBus
import cn.com.cyvera.bot.plugin.official.OmniLinkAgentProvider
import cn.com.cyvera.bot.plugin.official.OmniLinkAgentToolHandler
import cn.com.cyvera.bot.plugin.official.OmniVlmLiteProvider
import cn.com.cyvera.bot.plugin.official.SandboxBundlePlugin
import cn.com.cyvera.bot.task.runtime.TaskRuntimeService
import cn.com.cyvera.bot.terminal.EmbeddedTerminalAutoStartManager
import com.renvalin.client.Client
import com.renvalin.model.PromptResponse
import com.renvalin.rpc.JsonRpcResponse
import com.google.common.base.Splitter
import io.ktor.server.application.ServerConfig
import java.io.File
import java.lang.reflect.Modifier
import java.math.BigInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext

/**
 * Shared lambda body bound to one target object; [classId] selects which body runs.
 */
class WorkerLambda0(val classId: Int, val target: Any?) : Function0<Any?> {

    /**
     * Each branch casts target to the type its classId expects, so a mismatched pair throws
     * ClassCastException. Branches that return Unit are run only for their side effects.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> (target as Worker).doWork()
            // ":memory:" is SQLite's name for an in-memory database that no file backs.
            1 -> (target as Splitter).open(":memory:")
            2 -> {
                val pool = target as PassthroughConnectionPool
                pool.driver.open(pool.fileName)
            }
            3 -> {
                val owner = target as SavedStateRegistryOwner
                owner.lifecycle.addObserver(Recreator(0, owner))
                Unit
            }
            4 -> {
                val helper = target as FrameworkSQLiteOpenHelper
                val context = helper.context
                val name = helper.name
                val openHelper: SQLiteOpenHelper
                // The no-backup directory is used only when the database has a name. A null name
                // keeps the in-memory database, and useNoBackupDirectory is then ignored.
                if (name != null && helper.useNoBackupDirectory) {
                    // noBackupFilesDir is asserted non-null, so a null directory throws
                    // NullPointerException here.
                    val absolutePath = File(context.noBackupFilesDir!!, name).absolutePath
                    openHelper = FrameworkSQLiteOpenHelper.OpenHelper(
                        context,
                        absolutePath,
                        SupportSQLiteDriver(18),
                        helper.callback,
                        helper.allowDataLossOnRecovery
                    )
                } else {
                    openHelper = FrameworkSQLiteOpenHelper.OpenHelper(
                        context,
                        helper.name,
                        SupportSQLiteDriver(18),
                        helper.callback,
                        helper.allowDataLossOnRecovery
                    )
                }
                // This is applied after construction so both branches get the same write-ahead
                // logging setting.
                openHelper.setWriteAheadLoggingEnabled(helper.writeAheadLoggingEnabled)
                openHelper
            }
            5 -> {
                val loader = (target as ConsumerAdapter).loader
                // Reflection confirms that getWindowExtensions() exists, returns WindowExtensions
                // and is public. A missing class or method throws here instead of returning false.
                val providerClass = loader.loadClass("androidx.window.extensions.WindowExtensionsProvider")
                val getWindowExtensions = providerClass.getDeclaredMethod("getWindowExtensions")
                val extensionsClass = loader.loadClass("androidx.window.extensions.WindowExtensions")
                getWindowExtensions.returnType == extensionsClass &&
                    Modifier.isPublic(getWindowExtensions.modifiers)
            }
            6 -> {
                val version = target as Version
                // This packs major, minor and patch into one number, 32 bits each, so versions
                // compare numerically. For example, 1.2.3 becomes (1 shl 64) or (2 shl 32) or 3.
                BigInteger.valueOf(version.major.toLong()).shiftLeft(32)
                    .or(BigInteger.valueOf(version.minor.toLong()))
                    .shiftLeft(32)
                    .or(BigInteger.valueOf(version.patch.toLong()))
            }
            7 -> {
                EnqueueRunnable.enqueue(target as WorkContinuationImpl)
                Unit
            }
            8 -> (target as EncryptedModelProviderSecretStore).openPreferences()
            9 -> {
                val session = target as PrivilegedShellSessionManager.ShellSession
                // waitFor() blocks until the shell process exits. If it throws, for example on
                // interrupt, exitCode is null and the message leaves out the code.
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
                val keyBuilder = Splitter(appContext, 19)
                keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                // This uses the same master key scheme and encryption as branch 8, but writes to a
                // separate preference file.
                EncryptedSharedPreferences.create(
                    appContext,
                    "acp_agent_config_history",
                    MasterKey.Builder.Api23Impl.build(keyBuilder),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
            15 -> {
                val profile = target as ModelProviderProfile
                val storedProfile = ModelProviderConfigStore.getProfile(profile.id)
                // This is false when no stored profile has this id, because the safe call yields
                // null.
                storedProfile?.sourceType == "chatgpt_oauth"
            }
            16 -> currentOwnerPrefix((target as NaCloudRuntime).appContext)
            17 -> OmniPluginProviderRegistry.providers((target as OmniPluginHost).applicationContext)
            18 -> {
                OmniLinkAgentEventBus.listeners.remove(target as `Navigator$$ExternalSyntheticLambda1`)
                Unit
            }
            // appContext is asserted non-null, so running this before it is set throws
            // NullPointerException.
            19 -> OmniLinkAgentToolHandler((target as OmniLinkAgentProvider).appContext!!)
            20 -> OmniFlowManagementToolHandler((target as OmniVlmLiteProvider).appContext!!)
            21 -> SandboxBundlePlugin(target as OmniVlmLiteProvider).handler
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            22 -> (target as TaskRuntimeService).getSystemService("notification") as NotificationManager
            23 -> (target as EmbeddedTerminalAutoStartManager).context
                .getSharedPreferences("embedded_terminal_auto_start", 0)
            24 -> ((target as MenuHostHelper).mOnInvalidateMenuCallback as Context)
                .getSharedPreferences("embedded_terminal_sessions", 0)
            25 -> {
                (target as ServerConfig).hide()
                Unit
            }
            // From here on, branches only build log message text and have no side effects.
            26 -> "Assertion failed: initializingSessionsCount should be positive, got " +
                (target as Client.SessionsStorage).initializingSessionsCount
            27 -> "Received prompt response: " + (target as PromptResponse)
            28 -> "Received response for unknown request ID: " + (target as JsonRpcResponse).id
            else -> "Canceling pending incoming request: " + (target as Job).key
        }
    }
}
