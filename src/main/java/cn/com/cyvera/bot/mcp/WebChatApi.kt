package cn.com.cyvera.bot.mcp

import android.content.Context
import cn.com.cyvera.bot.agent.SkillLoader
import cn.com.cyvera.bot.agent.bootstrapPayload
import cn.com.cyvera.bot.webchat.AgentRunService
import cn.com.cyvera.bot.webchat.BrowserMirrorService
import cn.com.cyvera.bot.webchat.ConversationDomainService
import cn.com.cyvera.bot.webchat.FlutterChatSyncBridge
import cn.com.cyvera.bot.webchat.RealtimeEvent
import cn.com.cyvera.bot.webchat.WebChatAvatarService
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.Writer
import kotlinx.coroutines.flow.onSubscription
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The web chat API (README: "The embedded server"): bootstrap, conversations, agent runs and their
 * events, workspace files and the browser mirror, each behind McpServerManager.requireWebChatAuth.
 * A request the handlers refuse (IllegalArgumentException) is answered 400 {"error": message}.
 */
fun Route.webChatRoutes(
    context: Context,
    conversationService: ConversationDomainService,
    workspaceFileService: SkillLoader,
    browserMirrorService: BrowserMirrorService,
    agentRunService: AgentRunService,
    webChatAvatarService: WebChatAvatarService,
    appContext: Context,
) {
    get("/health") { respondStatusOk() }
    route("/webchat") {
        install(refusedRequests)
        get { respondRedirect("/webchat/api/bootstrap") }
        route("/api") {
            get("/session") { respondWebChatSessionBootstrap() }
            get("/state") { if (McpServerManager.requireWebChatAuth(call)) respondMcpState() }
            get("/bootstrap") { respondBootstrap(conversationService, workspaceFileService) }
            get("/avatar") {
                if (!McpServerManager.requireWebChatAuth(call)) return@get
                val avatar = webChatAvatarService.load()
                if (avatar == null) WebChatRoutes.respondJson(call, mapOf("error" to "AVATAR_UNAVAILABLE"), HttpStatusCode.NotFound)
                else call.respondBytes(avatar.bytes, avatar.contentType)
            }
            get("/events") { respondEvents() }
            get("/files/download") { respondFileDownload() }
            route("/conversations") {
                get {
                    if (!McpServerManager.requireWebChatAuth(call)) return@get
                    val query = call.request.queryParameters
                    WebChatRoutes.respondJson(
                        call,
                        conversationService.listConversationPayloads(
                            WebChatRoutes.boolean(query, "includeArchived", false),
                            WebChatRoutes.boolean(query, "archivedOnly", false),
                            query["offset"]?.toIntOrNull() ?: 0,
                            query["limit"]?.toIntOrNull() ?: -1,
                            query["mode"],
                            true,
                        ),
                    )
                }
                post { createConversation(conversationService) }
                get("/{conversationId}/messages") {
                    if (!McpServerManager.requireWebChatAuth(call)) return@get
                    val id = conversationId()
                    WebChatRoutes.respondJson(call, conversationService.listConversationMessages(id, call.request.queryParameters["mode"], true))
                }
                post("/{conversationId}/runs") {
                    if (!McpServerManager.requireWebChatAuth(call)) return@post
                    val id = conversationId()
                    val run = agentRunService.startRun(id, WebChatRoutes.receiveJson(call))
                    WebChatRoutes.respondJson(call, run, HttpStatusCode.Accepted)
                }
            }
            post("/tasks/{taskId}/cancel") { cancelTask(agentRunService) }
            route("/workspaces") {
                get("/entries") { listWorkspaceEntries(workspaceFileService) }
                get("/file") { readWorkspaceFile(workspaceFileService) }
                put("/file") { writeWorkspaceFile(workspaceFileService) }
                post("/move") { moveWorkspaceEntry(workspaceFileService) }
                delete("/entries") { deleteWorkspaceEntry(workspaceFileService) }
                get("/download") { downloadWorkspaceFile(workspaceFileService) }
            }
            route("/browser") {
                browserRoutes(browserMirrorService)
                post("/action") { executeWebChatAction(browserMirrorService) }
            }
        }
    }
}

private val refusedRequests = createRouteScopedPlugin("WebChatRefusedRequests") {
    on(CallFailed) { call, cause ->
        if (cause is IllegalArgumentException) {
            WebChatRoutes.respondJson(call, mapOf("error" to (cause.message ?: "BAD_REQUEST")), HttpStatusCode.BadRequest)
        }
    }
}

private fun RoutingContext.conversationId(): Long =
    call.parameters["conversationId"]?.toLongOrNull() ?: throw IllegalArgumentException("Invalid conversationId")

/**
 * The realtime events as server-sent events, from the moment the stream opens: a comment line
 * first (so the client knows it is listening), then one event per id/event/data block.
 */
private suspend fun RoutingContext.respondEvents() {
    if (!McpServerManager.requireWebChatAuth(call)) return
    call.response.header(HttpHeaders.CacheControl, "no-cache")
    call.respondTextWriter(ContentType.Text.EventStream) {
        FlutterChatSyncBridge.realtimeEvents
            .onSubscription {
                write(": connected\n\n")
                flush()
            }
            .collect { writeRealtimeEvent(this, it) }
    }
}

private fun writeRealtimeEvent(sender: Writer, next: RealtimeEvent) {
    // Server-sent events framing: the blank line after data ends the event.
    sender.write("id: ${next.id}\n")
    sender.write("event: ${next.event}\n")
    sender.write("data: ${WebChatRoutes.gson.toJson(next.data)}\n\n")
    // Flushed after every event so the client receives it immediately.
    sender.flush()
}

// Moved from com/agentclientprotocol/client/MultiStateSuspendLambda.kt (ids 4 to 7).

/**
 * When requireWebChatAuth returns false, the handler returns before it reads the body.
 * Otherwise the parsed JSON body goes to executeAction on arg0, and the result is written back
 * as JSON.
 */
private suspend fun RoutingContext.executeWebChatAction(browserMirrorService: BrowserMirrorService) {
    if (!McpServerManager.requireWebChatAuth(call)) {
        return
    }
    val body = WebChatRoutes.receiveJson(call)
    val result = browserMirrorService.executeAction(body)
    WebChatRoutes.respondJson(call, result)
}

/**
 * An authenticated request gets a single JSON document. It holds the server state, fixed
 * capability flags, the agent profiles from the store, the retired agent ids, fixed route
 * paths, the workspace payload from arg1 and a browser snapshot.
 */
private suspend fun RoutingContext.respondBootstrap(service: ConversationDomainService, workspaceFileService: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) {
        return
    }
    // The capability flags and route paths are constants, so every call reports the same
    // values for them. Only the server state, the profiles, the retired ids, the workspace and
    // the browser entries change between calls.
    val payload = mapOf(
        "server" to McpServerManager.currentState().toMap(),
        "capabilities" to mapOf(
            "conversations" to true,
            "streaming" to true,
            "workspace" to true,
            "browserMirror" to true
        ),
        "agentProfiles" to service.acpAgentProfileStore.list().map { profile ->
            linkedMapOf(
                "id" to profile.id,
                "name" to profile.name,
                "description" to profile.description,
                "enabled" to profile.enabled,
                "builtIn" to profile.builtIn
            )
        },
        "retiredAgentIds" to service.acpAgentProfileStore.catalog.retiredAgentIds.toList(),
        "routes" to mapOf(
            "events" to "/webchat/api/events",
            "browserFrame" to "/webchat/api/browser/frame.png",
            "workspaceDownload" to "/webchat/api/workspaces/download"
        ),
        "workspace" to workspaceFileService.bootstrapPayload(),
        "browser" to BrowserMirrorService.snapshot()
    )
    WebChatRoutes.respondJson(call, payload)
}

/**
 * Fields missing from the body fall back to defaults: title to a fixed default string, mode to
 * "agent", and the other fields to null. String fields are read with toString, so a non-string
 * JSON value is used in its string form.
 */
private suspend fun RoutingContext.createConversation(service: ConversationDomainService) {
    if (!McpServerManager.requireWebChatAuth(call)) {
        return
    }
    val body = WebChatRoutes.receiveJson(call)
    val title = body["title"]?.toString() ?: "\u65b0\u5bf9\u8bdd"
    val mode = body["mode"]?.toString() ?: "agent"
    val summary = body["summary"]?.toString()
    // parentConversationId is used only when the value is a Number. For example, 42.0 becomes
    // 42L, while the string "42" becomes null.
    val parentConversationId = (body["parentConversationId"] as? Number)?.toLong()
    val parentConversationMode = body["parentConversationMode"]?.toString()
    val scheduledTaskId = body["scheduledTaskId"]?.toString()
    val agentId = body["agentId"]?.toString()
    val conversation = service.createConversation(
        title,
        mode,
        summary,
        parentConversationId,
        parentConversationMode,
        scheduledTaskId,
        agentId
    )
    // Answers with 201 Created and the new conversation as the body.
    WebChatRoutes.respondJson(call, conversation, HttpStatusCode.Created)
}

private suspend fun RoutingContext.cancelTask(agentRunService: AgentRunService) {
    if (!McpServerManager.requireWebChatAuth(call)) {
        return
    }
    // A missing or blank taskId path parameter is passed on as null. For example, " " becomes
    // null and " 7 " becomes "7".
    val taskId = call.parameters["taskId"]?.trim()?.takeIf { it.isNotEmpty() }
    val result = agentRunService.cancelTask(taskId)
    WebChatRoutes.respondJson(call, result)
}

// Moved from cn/com/cyvera/bot/agent/runtime/LocalAcpRuntimeTasks.kt.

private suspend fun RoutingContext.respondStatusOk() {
    call.respond(mapOf("status" to "ok"))
}

private suspend fun RoutingContext.respondFileDownload() {
    McpServerManager.handleFileDownload(call)
}

private suspend fun RoutingContext.respondMcpState() {
    val state = McpServerManager.currentState()
    call.respond(
        buildJsonObject {
            put("enabled", JsonPrimitive(state.enabled))
            put("running", JsonPrimitive(state.running))
            // A null host is sent as JSON null, so the key is always present.
            put("host", state.host?.let { JsonPrimitive(it) } ?: JsonNull)
            put("port", JsonPrimitive(state.port))
            put("token", JsonPrimitive(state.token))
        }
    )
}

private suspend fun RoutingContext.respondRedirect(url: String) {
    call.respondRedirect(url)
}

private suspend fun RoutingContext.respondWebChatSessionBootstrap() {
    McpServerManager.handleWebChatSessionBootstrap(call)
}
