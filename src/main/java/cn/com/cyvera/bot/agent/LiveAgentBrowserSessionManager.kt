package cn.com.cyvera.bot.agent

import android.content.Context
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The agent's live browser session: the one engine the browser_use tool drives, which Flutter and web
 * chat mirror and can take over through the host calls.
 */
object LiveAgentBrowserSessionManager {
    /** The live session's host calls, which the main channel hands to handleSessionCall. */
    val HOST_METHODS = setOf(
        "getSnapshot", "capturePreviewFrame", "getLiveBrowserSessionSnapshot", "hostNavigate", "hostGoBack",
        "hostGoForward", "hostReload", "hostStopLoading", "hostNewTab", "hostSelectTab", "hostCloseTab",
        "hostToggleDesktopMode", "invokeUserscriptMenu", "installUserscript"
    )

    val store = Store()

    class Store {
        @Volatile
        private var engine: BrowserUseEngine? = null

        fun current(): BrowserUseEngine? = engine

        /** The live engine, made at first use (on the main thread); it works in the given workspace. */
        suspend fun obtain(context: Context, workspace: AgentWorkspaceDescriptor): BrowserUseEngine = withContext(Dispatchers.Main) {
            engine?.also { it.currentWorkspace = workspace }
                ?: BrowserUseEngine(context, BrowserHostStore(MmkvBrowserHostKeyValueStore(MMKV.defaultMMKV()), "agent"), workspace)
                    .also { engine = it }
        }

        /** Ends the session and closes its tabs (on the main thread). */
        fun close() {
            engine?.close()
            engine = null
        }
    }

    /**
     * The agent's browser_use tool call, with the arguments the model sent, run in the live session
     * (opened at its first call). Arguments BrowserUseRequest refuses are an IllegalArgumentException.
     */
    internal suspend fun executeTool(context: Context, workspace: AgentWorkspaceDescriptor, arguments: JsonObject): BrowserUseOutcome {
        val request = requireNotNull(BrowserUseRequest.fromJson(arguments)) { "browser_use 参数无效" }
        return store.obtain(context, workspace).execute(request)
    }

    /**
     * A host call of the live session from Flutter. The method name comes from the call. With no current
     * engine, the three snapshot-style methods get an unavailable snapshot, and every other method fails
     * with a fixed message. When an engine exists, it handles the call with the call's arguments.
     */
    suspend fun handleSessionCall(method: String, arguments: Map<String, Any?>, wrapper: MethodResultWrapper) {
        val outcome = runCatching {
            val engine = store.current()
            if (engine == null) {
                when (method) {
                    "getSnapshot", "capturePreviewFrame", "getLiveBrowserSessionSnapshot" ->
                        BrowserUseEngine.unavailableSnapshot("")
                    else -> error("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u6d4f\u89c8\u5668\u4f1a\u8bdd")
                }
            } else {
                engine.handleHostCall(method, arguments)
            }
        }
        // A NoSuchMethodError is answered with notImplemented. Every other failure becomes
        // BROWSER_SESSION_CALL_FAILED, using a fixed fallback text when the exception has no
        // message.
        outcome.onSuccess { wrapper.success(it) }
        outcome.exceptionOrNull()?.let { e ->
            if (e is NoSuchMethodError) {
                wrapper.notImplemented()
            } else {
                wrapper.error("BROWSER_SESSION_CALL_FAILED", e.message ?: "browser_session_call_failed", null)
            }
        }
    }
}
