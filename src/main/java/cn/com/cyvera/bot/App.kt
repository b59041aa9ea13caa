package cn.com.cyvera.bot

import android.app.Application
import cn.com.cyvera.baselib.Constants
import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import cn.com.cyvera.baselib.database.DatabaseHelper
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cn.com.cyvera.baselib.account.AccountCredentialStorageException
import cn.com.cyvera.baselib.account.CloudServiceAccessState
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthCoordinator
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthManager
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthProtocol
import cn.com.cyvera.baselib.llm.chatgpt.EncryptedChatGptCredentialStore
import cn.com.cyvera.baselib.llm.chatgpt.OpenAiChatGptOAuthRemote
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.mcp.McpServerManager
import cn.com.cyvera.bot.update.AppUpdateManager
import cn.com.cyvera.bot.update.AppUpdateWorker
import cn.com.cyvera.uikit.loader.cat.DraggableBallInstance
import com.tencent.mmkv.MMKV
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The application: it keeps the one instance and runs the start-up work. */
class App : Application(), Configuration.Provider {
    /** Start-up work that runs past onCreate. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** WorkManager starts on demand with the default configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(cn.com.cyvera.bot.util.NestedBackgroundStateUtil.getInstance())
        com.rk.libcommons.application = this
        MMKV.initialize(this)
        DraggableBallInstance.appContext = this
        PrivilegedCapabilityManager.get(this).initialize()
        DatabaseHelper.init(this)
        Constants.APP_ICON_DIR = File(filesDir, "app_icons").apply { mkdirs() }.path
        appScope.launch { cleanLegacyAcpStreamEvents(this@App) }
        appScope.launch { initOfficialPlugins(this@App) }
        OmniAccount.configure(this, System.getProperty(CLOUD_URL_SETTING) ?: BuildConfig.BASE_URL, ::cloudServiceAccess)
        System.getProperty(CHATGPT_ISSUER_SETTING)?.let { ChatGptOAuthProtocol.issuer = it }
        ChatGptOAuthManager.coordinator = ChatGptOAuthCoordinator(EncryptedChatGptCredentialStore(this), OpenAiChatGptOAuthRemote())
        runCatching {
            // The start-up check below runs now; the worker repeats it every 12 hours.
            val request = PeriodicWorkRequestBuilder<AppUpdateWorker>(12, TimeUnit.HOURS)
                .setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork(AppUpdateManager.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }.onFailure { OmniLog.e("AppStartup", "App update worker not scheduled: ${it.message}") }
        appScope.launch { checkAppUpdateAndAccount() }
        runCatching { cn.com.cyvera.bot.cleanup.RetiredAgentInstallationCleanupWorker.enqueue(this) }
            .onFailure { OmniLog.e("AppStartup", "Retired agent cleanup not scheduled: ${it.message}") }
        appScope.launch { McpServerManager.restoreIfEnabled(this@App) }
        appScope.launch {
            if (sharedPreferencesDataStore.data.first()[booleanPreferencesKey(PRIVACY_CONSENT_KEY)] == true) {
                initSdksAfterPrivacyConsent()
            }
        }
    }

    /** The start-up work that waits for the user's privacy consent (given now, or on an earlier start). */
    fun initSdksAfterPrivacyConsent(): Job =
        appScope.launch { AppInitSdksAfterPrivacyConsent1(this@App).initSdks(this) }

    /** The account's cloud-service access provider: the policy fields of the kept update state. */
    fun cloudServiceAccess(): CloudServiceAccessState {
        val state = AppUpdateManager.readState(
            applicationContext,
            AppUpdateManager.currentVersion(applicationContext),
            AppUpdateManager.isBetaOptIn(applicationContext)
        )
        // Only the cloud-service policy fields of the update state are carried into the
        // result.
        return CloudServiceAccessState(
            currentVersion = state.currentVersion,
            minimumVersion = state.cloudServiceMinimumVersion,
            message = state.cloudServicePolicyMessage,
            allowed = state.cloudServiceAccessAllowed,
            policyKnown = state.cloudServicePolicyKnown
        )
    }

    internal suspend fun checkAppUpdateAndAccount() {
        // A failed update check is only logged, and the account work below still runs.
        runCatching {
            AppUpdateManager.checkNow(this, true)
        }.onFailure { error ->
            OmniLog.e("AppStartup", "Cloud-service version policy check failed: ${error.message}", null)
        }

        // Any exception counts as not ready. Credential storage errors are logged as warnings
        // because they are treated as a deferral, not an error.
        val accountReady = runCatching {
            OmniAccount.isConfigured() && OmniAccount.repository().isSignedIn()
        }.onFailure { error ->
            if (error is AccountCredentialStorageException) {
                OmniLog.w(
                    "AppStartup",
                    "Secure account storage is temporarily unavailable; deferring AI sync",
                    null,
                )
            } else {
                OmniLog.e("AppStartup", "Account session state check failed: ${error.message}", null)
            }
        }.getOrDefault(false)
        if (!accountReady) return

        // AI settings are synced only for a signed-in account whose cloud service access is
        // allowed.
        if (!OmniAccount.configuredCloudServiceAccessProvider().invoke().allowed) return

        // Failures while syncing the platform AI settings are ignored silently.
        runCatching {
            val settings = OmniAccount.repository().getAiSettings()
            PlatformAiProvisioner.synchronize(settings)
        }
    }

    companion object {
        /**
         * The setting (a system property) that points the account and release cloud elsewhere than
         * BuildConfig.BASE_URL, e.g. at the stand-in: http://127.0.0.1:8790.
         */
        const val CLOUD_URL_SETTING = "cn.com.cyvera.bot.cloud_url"

        /** The setting (a system property) that points the ChatGPT sign-in server (its issuer) elsewhere. */
        const val CHATGPT_ISSUER_SETTING = "cn.com.cyvera.bot.chatgpt_issuer"

        /** The Flutter preference (a Boolean) that keeps the user's privacy consent. */
        const val PRIVACY_CONSENT_KEY = "privacy_consent_accepted"

        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
