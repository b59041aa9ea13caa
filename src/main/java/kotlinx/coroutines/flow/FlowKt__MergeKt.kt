package kotlinx.coroutines.flow

import android.content.Context

import cn.com.cyvera.assists.HumanTrajectoryLearningSession
import cn.com.cyvera.assists.task.recording.ManualRecordedAction
import cn.com.cyvera.baselib.runlog.RunLogWriter
import cn.com.cyvera.bot.agent.runtime.AcpRuntimeConnection
import cn.com.cyvera.bot.agent.runtime.LocalAcpRuntime
import cn.com.cyvera.bot.agent.runtime.jsonToAny
import cn.com.cyvera.bot.mcp.McpServerManager
import cn.com.cyvera.bot.mcp.ModernMcpProtocol
import cn.com.cyvera.bot.omniflow.OmniFlow.Hooks
import cn.com.cyvera.bot.omniflow.OmniFlowAppPlatform
import cn.com.cyvera.bot.omniflow.ui.ExecutionControls

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.PipelineCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import java.net.URI

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun avoidDoubleStartup(server: EmbeddedServer<*, *>, name: String, application: Application, loader: ClassLoader) {
    server.avoidingDoubleStartupFor(name) {
        server.launchModule(loader, name, application)
    }
}

internal suspend fun emitAcpNotification(runtime: LocalAcpRuntime, connection: AcpRuntimeConnection, method: String, params: JsonElement?) {
    // Notifications from a connection that is no longer the current one are dropped
    if (runtime.connection != connection) return
    runtime.emitHostMessage(
        linkedMapOf(
            "jsonrpc" to "2.0",
            "method" to method,
            "params" to jsonToAny(params ?: JsonNull),
            "acpExtensionNotification" to true
        ),
        connection
    )
}

internal suspend fun <T, R> emitTransformed(collector: FlowCollector<R>, value: T, transform: suspend (T) -> R) {
    collector.emit(transform(value))
}

// Rejects MCP requests from unknown hosts or origins, then checks the bearer token
internal suspend fun handleMcpRoute(pipeline: PipelineContext<Unit, PipelineCall>, hosts: List<String>, token: String, context: Context) {
    val call = pipeline.context
    // Other paths return without finishing, so the rest of the pipeline still runs for them.
    if (call.request.path() != "/mcp") return
    val host = call.request.headers["Host"] ?: ""
    val origin = call.request.headers["Origin"]
    val allowedHosts = hosts.mapNotNull { McpServerManager.extractMcpHost(it) }.toSet()
    var allowed = false
    if (McpServerManager.extractMcpHost(host) in allowedHosts) {
        if (origin.isNullOrBlank()) {
            // Requests without a browser origin are accepted
            allowed = true
        } else if (!origin.equals("null", ignoreCase = true)) {
            // An origin that fails to parse, or has no host, leaves allowed false and is rejected.
            val originHost = runCatching { URI(origin).host }.getOrNull()
            if (originHost != null) {
                val mcpHost = McpServerManager.extractMcpHost(originHost)
                if (mcpHost != null) {
                    allowed = mcpHost in allowedHosts
                }
            }
        }
    }
    if (!allowed) {
        call.respond(HttpStatusCode.Forbidden, mapOf("error" to "Invalid MCP origin"))
        pipeline.finish()
        return
    }
    // A missing or blank Authorization header falls through to the 401 response below.
    val bearer = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    if (!bearer.isNullOrBlank() && McpServerManager.timingSafeEquals(bearer, token)) {
        // Authenticated requests go to the modern protocol handler only with this version header
        // or an Mcp-Method header; otherwise the pipeline is not finished and later handlers serve
        // the call.
        if (call.request.path() == "/mcp" &&
            (call.request.headers["MCP-Protocol-Version"] == "2026-07-28" || call.request.headers["Mcp-Method"] != null)
        ) {
            ModernMcpProtocol.handle(call, context, McpServerManager.serverScope)
            pipeline.finish()
        }
        return
    }
    call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Authentication required"))
    pipeline.finish()
}

internal suspend fun notifyProgress(controls: ExecutionControls, hooks: Hooks, message: String, data: Map<String, Any?>) {
    val session = controls.controls
    if (session != null) {
        // The overlay shows at most 64 characters of progress text
        val text = message.trim().take(64)
        // Progress text is not shown once the session is stopped or a terminal state was
        // requested.
        if (text.isNotEmpty() && !session.stopped.get() && !session.terminalRequested.get()) {
            // Posting runs the update on the view's thread; with no view nothing is shown.
            session.view?.post { session.showProgress(text) }
        }
    }
    // Hooks always receive the full untrimmed message, even when the overlay is skipped or the
    // session is stopped.
    hooks.onProgress(message, data)
}

internal suspend fun persistActionStep(context: Context, id: String, writer: RunLogWriter, action: ManualRecordedAction) {
    HumanTrajectoryLearningSession.persistAction(context, id, writer, action)
}

internal suspend fun startProcessStep(platform: OmniFlowAppPlatform, context: Context, id: String, params: Map<String, Any?>) =
    platform.startProcess(context, id, params)
