/*
 * Serves two GET routes that both require web chat auth: one returns the browser mirror snapshot
 * as JSON, the other returns a PNG of the live browser session's tab. The frame route picks the
 * active tab or falls back to the last tab, sizes the capture from that tab's user-agent profile
 * and captures on the main dispatcher.
 */
package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
import cn.com.cyvera.bot.agent.captureActiveFramePng
import cn.com.cyvera.bot.webchat.BrowserMirrorService
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun Route.browserRoutes(browserMirrorService: BrowserMirrorService) {
    get("/sessions") {
        // A false result ends the handler here without writing a body.
        if (!McpServerManager.requireWebChatAuth(call)) {
            return@get
        }
        WebChatRoutes.respondJson(call, browserMirrorService.snapshot())
    }

    get("/frame.png") {
        if (!McpServerManager.requireWebChatAuth(call)) {
            return@get
        }
        val browserEngine = LiveAgentBrowserSessionManager.store.current()
        val frame = browserEngine?.let { engine ->
            // Fall back to the last known tab when there is no usable active tab.
            val tab = engine.activeTabId?.let { engine.tabs[it] }
                ?: engine.tabs.values.lastOrNull()
            if (tab == null) {
                null
            } else {
                // Writing the chosen tab back as active means a fallback tab becomes the active
                // one for later requests.
                engine.activeTabId = tab.tabId
                val (width, height) = engine.viewportDimensionsForProfile(tab.userAgentProfile)
                // Main.immediate skips the redispatch when the handler is already on the main
                // thread.
                withContext(Dispatchers.Main.immediate) {
                    captureActiveFramePng(engine, tab, width, height)
                }
            }
        }
        // Null means there is no current engine or the engine has no tabs; both cases get a 404
        // with a fixed error code.
        if (frame == null) {
            WebChatRoutes.respondJson(
                call,
                mapOf("error" to "BROWSER_FRAME_UNAVAILABLE"),
                HttpStatusCode.NotFound
            )
        } else {
            call.respondBytes(frame, ContentType.Image.PNG)
        }
    }

}
