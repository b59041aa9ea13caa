package cn.com.cyvera.bot.webchat

import cn.com.cyvera.bot.agent.BrowserUseEngine
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager

/** Web chat's mirror of the agent's live browser session: its snapshot, and the host actions web chat sends. */
object BrowserMirrorService {
    /** The live session's snapshot, or the unavailable one when there is no browser. */
    suspend fun snapshot(): Map<String, Any?> =
        LiveAgentBrowserSessionManager.store.current()?.liveSessionSnapshot() ?: BrowserUseEngine.unavailableSnapshot("")

    /**
     * A host action: body.action names the host call (hostNavigate, hostGoBack, …) and the body holds its
     * arguments. The answer is the call's result, or {"error": message}.
     */
    suspend fun executeAction(body: Map<String, Any?>): Any {
        val engine = LiveAgentBrowserSessionManager.store.current()
            ?: return mapOf("error" to "BROWSER_SESSION_UNAVAILABLE")
        return runCatching { engine.handleHostCall(body["action"]?.toString().orEmpty(), body) }
            .getOrElse { mapOf("error" to (it.message ?: it.javaClass.simpleName)) } ?: emptyMap<String, Any?>()
    }
}
