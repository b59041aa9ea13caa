package cn.com.cyvera.bot.mcp

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.SkillLoader
import cn.com.cyvera.bot.webchat.AgentRunService
import cn.com.cyvera.bot.webchat.BrowserMirrorService
import cn.com.cyvera.bot.webchat.ConversationDomainService
import cn.com.cyvera.bot.webchat.WebChatAvatarService
import io.ktor.http.ContentDisposition
import io.ktor.http.Cookie
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.PipelineCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * The app's embedded HTTP server (Ktor CIO): the MCP endpoint at /mcp that offers the device tools,
 * and the web chat API under /webchat/api. Both need the bearer token kept in the "mcp_server"
 * preferences; the web chat also takes it as the session cookie its bootstrap sets.
 */
object McpServerManager {
    const val DEFAULT_PORT = 8795
    const val DEFAULT_HOST = "0.0.0.0"
    private const val PREFERENCES = "mcp_server"
    private const val SESSION_COOKIE = "omni_webchat_token"

    /** Outlives a single request: the modern protocol's tool calls and the server's own work run here. */
    val serverScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var server: EmbeddedServer<*, *>? = null
    private var appContext: Context? = null
    private var host: String? = null
    private var port: Int = DEFAULT_PORT

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** The bearer token, made once (32 random bytes, hex) and kept. */
    private fun token(context: Context): String = preferences(context).getString("token", null) ?: ByteArray(32)
        .also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        .also { preferences(context).edit().putString("token", it).apply() }

    @Synchronized
    fun currentState(): McpServerState {
        val context = appContext
        return McpServerState(
            enabled = context != null && preferences(context).getBoolean("enabled", false),
            running = server != null,
            host = host,
            port = port,
            token = context?.let(::token).orEmpty(),
        )
    }

    /** Starts the server (a running one is stopped first) and remembers it as enabled. */
    @Synchronized
    fun start(context: Context, port: Int = DEFAULT_PORT, host: String = DEFAULT_HOST): McpServerState {
        val app = context.applicationContext
        appContext = app
        stopServer()
        val token = token(app)
        // Requests must name this machine: the bound host, loopback, or one of the device's own addresses.
        val allowedHosts = (listOf(host, "127.0.0.1", "localhost") + localAddresses()).filter { it != "0.0.0.0" }.distinct()
        val conversations = ConversationDomainService(app)
        val module = McpServerManagerBuildServerLambda(
            allowedHosts, ArrayList(allowedHosts.map { "http://$it:$port" }), token, app, app, conversations, SkillLoader(app),
            BrowserMirrorService, AgentRunService(app), WebChatAvatarService(app),
        )
        val engine = embeddedServer(CIO, port = port, host = host, module = module)
        engine.start(wait = false)
        server = engine
        this.host = host
        // Port 0 takes a free port: the state tells which.
        this.port = runBlocking { engine.engine.resolvedConnectors().first().port }
        preferences(app).edit().putBoolean("enabled", true).putInt("port", port).putString("host", host).apply()
        OmniLog.i("McpServerManager", "started on $host:${this.port}")
        return currentState()
    }

    /** Stops the server and remembers it as disabled. */
    @Synchronized
    fun stop(context: Context): McpServerState {
        appContext = context.applicationContext
        stopServer()
        preferences(context).edit().putBoolean("enabled", false).apply()
        return currentState()
    }

    /** At app start: runs the server again when it was left enabled. */
    fun restoreIfEnabled(context: Context) {
        synchronized(this) { if (appContext == null) appContext = context.applicationContext }
        val preferences = preferences(context)
        if (!preferences.getBoolean("enabled", false)) return
        runCatching {
            start(context, preferences.getInt("port", DEFAULT_PORT), preferences.getString("host", null) ?: DEFAULT_HOST)
        }.onFailure { OmniLog.e("McpServerManager", "restart failed: ${it.message}") }
    }

    private fun stopServer() {
        server?.stop(500, 2000)
        server = null
    }

    private fun localAddresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())

    private fun callToken(call: ApplicationCall): String? =
        call.request.headers[HttpHeaders.Authorization]?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
            ?: call.request.cookies[SESSION_COOKIE]

    /** True when the call carries the token (bearer header or the session cookie); otherwise answers 401 itself. */
    suspend fun requireWebChatAuth(call: ApplicationCall): Boolean {
        val expected = appContext?.let(::token)
        val given = callToken(call)
        if (expected != null && given != null && timingSafeEquals(given, expected)) return true
        WebChatRoutes.respondJson(call, mapOf("error" to "UNAUTHORIZED"), HttpStatusCode.Unauthorized)
        return false
    }

    /**
     * The web chat page's sign-in: the token (query "token" or the bearer header) becomes the
     * session cookie, and the answer is the server state.
     */
    suspend fun handleWebChatSessionBootstrap(call: ApplicationCall) {
        val expected = appContext?.let(::token)
        val given = call.request.queryParameters["token"] ?: callToken(call)
        if (expected == null || given == null || !timingSafeEquals(given, expected)) {
            WebChatRoutes.respondJson(call, mapOf("error" to "UNAUTHORIZED"), HttpStatusCode.Unauthorized)
            return
        }
        call.response.cookies.append(Cookie(SESSION_COOKIE, given, path = "/", httpOnly = true))
        WebChatRoutes.respondJson(call, mapOf("authenticated" to true, "server" to currentState().toMap()))
    }

    /** A file of the app (query "path", inside its files folder) as a download. */
    suspend fun handleFileDownload(call: ApplicationCall) {
        if (!requireWebChatAuth(call)) return
        val path = call.request.queryParameters["path"]
        if (path.isNullOrBlank()) {
            WebChatRoutes.respondJson(call, mapOf("error" to "MISSING_PATH"), HttpStatusCode.BadRequest)
            return
        }
        val root = appContext!!.filesDir.canonicalFile
        val file = File(path).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            WebChatRoutes.respondJson(call, mapOf("error" to "FILE_NOT_FOUND"), HttpStatusCode.NotFound)
            return
        }
        call.response.header(
            HttpHeaders.ContentDisposition,
            ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.name).toString()
        )
        call.respondFile(file)
    }

    /** The host of a Host header value or URL authority ("name:port", "[v6]:port"), lowercase; null when blank. */
    fun extractMcpHost(value: String): String? {
        val raw = value.trim().takeIf { it.isNotEmpty() } ?: return null
        val host = runCatching { URI("http://$raw").host }.getOrNull() ?: raw.substringBefore(':')
        return host.removePrefix("[").removeSuffix("]").lowercase().takeIf { it.isNotEmpty() }
    }

    /** Compares without stopping at the first differing byte. */
    fun timingSafeEquals(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    // Moved from kotlinx/coroutines/flow/FlowKt__MergeKt.kt.
    // Rejects MCP requests from unknown hosts or origins, then checks the bearer token
    internal suspend fun handleMcpRoute(pipeline: PipelineContext<Unit, PipelineCall>, hosts: List<String>, token: String, context: Context) {
        val call = pipeline.context
        // Other paths return without finishing, so the rest of the pipeline still runs for them.
        if (call.request.path() != "/mcp") return
        val host = call.request.headers["Host"] ?: ""
        val origin = call.request.headers["Origin"]
        val allowedHosts = hosts.mapNotNull { extractMcpHost(it) }.toSet()
        var allowed = false
        if (extractMcpHost(host) in allowedHosts) {
            if (origin.isNullOrBlank()) {
                // Requests without a browser origin are accepted
                allowed = true
            } else if (!origin.equals("null", ignoreCase = true)) {
                // An origin that fails to parse, or has no host, leaves allowed false and is rejected.
                val originHost = runCatching { URI(origin).host }.getOrNull()
                if (originHost != null) {
                    val mcpHost = extractMcpHost(originHost)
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
        if (!bearer.isNullOrBlank() && timingSafeEquals(bearer, token)) {
            // Authenticated requests go to the modern protocol handler only with this version header
            // or an Mcp-Method header; otherwise the pipeline is not finished and later handlers serve
            // the call.
            if (call.request.path() == "/mcp" &&
                (call.request.headers["MCP-Protocol-Version"] == "2026-07-28" || call.request.headers["Mcp-Method"] != null)
            ) {
                ModernMcpProtocol.handle(call, context, serverScope)
                pipeline.finish()
            }
            return
        }
        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Authentication required"))
        pipeline.finish()
    }
}
