/*
 * Runs the setup that follows privacy consent, and holds helpers for the persisted AI agent
 * overlay and for manual touch recording. initSdks stores the consent flag and creates
 * notification channels. It then checks whether the selected terminal distribution is already
 * installed, and only in that case installs a plugin on the IO dispatcher and starts the terminal
 * environment on the given scope. The overlay helpers do every OverlayLoader call on the main
 * dispatcher and report failures through OmniLog or the overlay's availability error rather than
 * by throwing.
 */
package cn.com.cyvera.bot

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import cn.com.cyvera.androidgui.AndroidGuiEnvironment
import cn.com.cyvera.assists.HumanTrajectoryLearningSession
import cn.com.cyvera.assists.ManualInputTarget
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.assists.controller.http.HttpController.AiRequestLogSeed
import cn.com.cyvera.assists.controller.http.HttpController.CompletionRequestVariant
import cn.com.cyvera.assists.controller.http.HttpController.ResolvedSceneRequest
import cn.com.cyvera.assists.controller.http.SceneChatCompletionResponse
import cn.com.cyvera.baselib.llm.AiRequestLogStore
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.AssistantToolCallFunction
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.DeepSeekProvider
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.uikit.loader.ManualTouchRecordLoader
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class AppInitSdksAfterPrivacyConsent1(private val app: App) {

    /**
     * App.initSdksAfterPrivacyConsent: the consent is kept in the Flutter preferences, the
     * notification channels are made, and an installed terminal distribution is started.
     */
    internal suspend fun initSdks(scope: CoroutineScope) {
        // The write goes through the Flutter plugin's preferences DataStore and suspends until the
        // edit is stored, so consent is recorded before any later step runs.
        setBoolPreference(App.PRIVACY_CONSENT_KEY, SharedPreferencesPlugin(app), true)
        NotificationHelper.createChannels(app)
        // Passing false makes this only a check of the existing installation: nothing is
        // initialized here, and a missing distribution yields false.
        val installed = prepareTerminalEnvironment(TerminalManager.getInstance(app), TerminalDistribution.selected(), false)
        // When the distribution is missing, initSdks ends after the channels are created and
        // starts no terminal work.
        if (installed) launchTerminalEnvironment(scope, app, installed)
    }

    private suspend fun cleanUpManualRecording(scope: CoroutineScope, sessionId: String?) {
        // Waits at most 6000 ms for pending touch record work; on timeout the session is still
        // finished, only with a warning.
        val drained = ManualTouchRecordLoader.awaitIdle(6_000L)
        if (!drained) {
            OmniLog.w(
                "ManualRecordingControlOverlay",
                "finishing manual recording with undrained touch work",
                null,
            )
        }
        // Stays false unless completeActive returns true, so a null session id, a false result and
        // a thrown error all reach the warning below.
        var recordingCompleted = false
        runCatching { sessionId != null && HumanTrajectoryLearningSession.completeActive(sessionId) }
            .onSuccess { completed ->
                if (completed) recordingCompleted = true
            }
            .onFailure { error ->
                OmniLog.w(
                    "ManualRecordingControlOverlay",
                    "finish manual recording failed: ${error.message}",
                    error,
                )
            }
        if (!recordingCompleted) {
            OmniLog.w(
                "ManualRecordingControlOverlay",
                "finish clicked without active manual recording session",
                null,
            )
        }
        // The overlay is hidden on every path, whether or not a session was completed.
        withContext(Dispatchers.Main) {
            OverlayLoader.hidePersistedAiAgentUi()
        }
    }

    private suspend fun resolveInputTarget(context: Context): ManualInputTarget? {
        return runCatching {
            // Any exception while reading the GUI environment becomes a null target, the same
            // result as when no target is found.
            val target = AndroidGuiEnvironment(context).inputTarget(null, null) ?: return@runCatching null
            // A blank node resource id is stored as null rather than as an empty string.
            ManualInputTarget(
                target.description,
                target.x,
                target.y,
                target.nodeResourceId.ifBlank { null },
                target.password,
            )
        }.getOrNull()
    }

    private suspend fun showManualActionDialog(context: Context, scope: CoroutineScope) {
        // Main.immediate avoids a redispatch when the caller is already on the main thread.
        val canOpen = withContext(Dispatchers.Main.immediate) {
            OverlayLoader.queryAiAgentOverlayAvailability() is
                OverlayAvailability.Ready
        }
        // Any state other than Ready shows the availability error and returns before the input
        // target is looked up.
        if (!canOpen) {
            withContext(Dispatchers.Main.immediate) {
                OverlayLoader.presentAiAgentOverlayAvailabilityError()
            }
            return
        }
        // Runs on the caller's dispatcher, not on the main thread; a null target is passed on as
        // is.
        val inputTarget = resolveInputTarget(context)
        withContext(Dispatchers.Main.immediate) {
            val presented = OverlayLoader.presentPersistedAiAgent(inputTarget) { requestId, title, message ->
                NotificationHelper.cancel(context, requestId)
                // For each finished request, the notification with the same request id is
                // cancelled first, then a completion notification is shown for it.
                NotificationHelper.showCompleted(context, requestId, title, message)
            }
            // Availability was Ready a moment earlier, but presenting can still fail, and that
            // gets the same error as an unavailable overlay.
            if (!presented) {
                OverlayLoader.presentAiAgentOverlayAvailabilityError()
            }
        }
    }

    private suspend fun prepareTerminalEnvironment(
        manager: TerminalManager,
        distribution: TerminalDistribution.Spec,
        initialize: Boolean,
    ): Boolean {
        // With initialize false, only the installed check runs and the shell scripts are ensured;
        // with true, the result is whatever initializeEnvironment returns.
        return if (!initialize) {
            if (EmbeddedRuntimeInstaller.isDistributionInstalled(manager.context, distribution)) {
                manager.ensureShellScripts()
                true
            } else {
                false
            }
        } else {
            manager.initializeEnvironment(distribution)
        }
    }

    private suspend fun launchTerminalEnvironment(
        scope: CoroutineScope,
        context: Context,
        distributionSelected: Boolean,
    ) {
        // The plugin install runs on IO and is awaited before the terminal is started.
        withContext(Dispatchers.IO) {
            ensureAlpineTerminalLinuxTesterPluginInstalled(context)
        }
        // Launched rather than awaited, so this method returns before the environment is
        // initialized, and failures go to the scope instead of the caller.
        scope.launch(Dispatchers.Main) {
            com.ai.assistance.operit.terminal.TerminalManager.initializeEnvironment(context = context)
        }
    }

    private suspend fun setBoolPreference(
        key: String,
        prefs: SharedPreferencesPlugin,
        value: Boolean,
    ) {
        // Builds a typed Boolean key from the plain string name, so the value is stored under that
        // name.
        val preferencesKey = booleanPreferencesKey(key)
        prefs.context.sharedPreferencesDataStore.edit { preferences ->
            preferences[preferencesKey] = value
        }
    }
}
