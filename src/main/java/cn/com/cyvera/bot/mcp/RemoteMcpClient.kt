/*
 * Lets the agent list and call tools on remote MCP servers read from a JSON config, over
 * streamable HTTP or the legacy HTTP+SSE transport. callTool and toolDefinitions load the servers
 * and pick a transport (AUTO tries streamable HTTP first and falls back to SSE on HTTP 400, 404 or
 * 405). They then make sure an initialized session exists, send one JSON-RPC request and turn its
 * result into agent data. Sessions live in a per-instance cache keyed by server id, and a changed
 * one is written back to the config after a tool call; session ids read from response headers pass
 * through a companion map shared by all instances. A legacy call opens a GET event stream, learns
 * the POST endpoint from its endpoint event, posts the message there and reads the reply from the
 * POST body or the stream. When the server reports the session as unknown, it is re-created once
 * and the request is retried.
 */
package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.agent.ToolExecutionResult
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Calls tools on the remote MCP servers the user added (RemoteMcpConfigStore), over streamable HTTP
 * or the legacy HTTP+SSE transport: the agent's tools mcp.<serverId>.<toolName> (callTool, with
 * their definitions from toolDefinitions). Sessions are kept per server and saved with it.
 * The default client allows 20 s to connect and 120 s per read.
 */
class RemoteMcpClient(
    private val loadConfig: () -> String = RemoteMcpConfigStore::loadJson,
    private val saveConfig: (String) -> Unit = RemoteMcpConfigStore::saveJson,
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
) : Closeable {
    /**
     * Stateless HTTP and SSE helpers plus process-wide state, used by every instance and by the
     * top-level SSE functions below.
     */
    companion object {
        const val DEFAULT_PROTOCOL_VERSION = "2025-11-25"

        /**
         * Offered when initializing a legacy SSE session, and kept when the server's answer names
         * no protocolVersion.
         */
        private const val LEGACY_PROTOCOL_VERSION = "2024-11-05"

        val jsonMediaType: MediaType = "application/json".toMediaType()

        /**
         * LONG_OR_DOUBLE keeps whole JSON numbers as Long rather than Double, so an error code of
         * 7 reads back as 7, not 7.0. serializeNulls keeps null-valued keys in the JSON it writes.
         */
        private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()

        /**
         * Every request sent from the companion goes through this client, not the instance's
         * httpClient; only closeSession and close touch that one.
         */
        private val sharedClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        /** Runs the cancellation notices of abandoned requests. */
        internal val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** The session id each server last gave (Mcp-Session-Id), by server id. */
        private val rememberedSessionIds = ConcurrentHashMap<String, String>()

        /**
         * Adds nothing when the config carries no cachedSession. The version header goes out only
         * once the session is initialized, and initialize itself is sent with cachedSession =
         * null, so it carries neither header.
         */
        fun applyMcpSessionHeaders(config: RemoteMcpServerConfig, builder: Request.Builder) {
            val session = config.cachedSession ?: return
            session.sessionId?.let { builder.header("Mcp-Session-Id", it) }
            if (session.initialized) builder.header("MCP-Protocol-Version", session.protocolVersion)
        }

        /**
         * header() replaces an earlier value of the same name, so a configured header overrides a
         * session header that was set before it.
         */
        fun applyConfiguredHeaders(config: RemoteMcpServerConfig, builder: Request.Builder) {
            config.headers.forEach { (name, value) -> builder.header(name, value) }
        }

        /**
         * A missing or blank header leaves the last remembered id for config.id in place.
         */
        fun rememberMcpSession(config: RemoteMcpServerConfig, response: Response) {
            response.header("Mcp-Session-Id")?.takeIf { it.isNotBlank() }?.let { rememberedSessionIds[config.id] = it }
        }

        /**
         * Runs the request (cancelled with the coroutine, which the event listener hears of) and
         * hands its response to bodyProvider; the response is closed afterwards.
         */
        suspend fun executeRemoteMcpRequest(
            request: Request,
            eventListener: EventListener,
            bodyProvider: suspend (Response) -> Any?,
        ): Any? {
            // The derived client keeps the shared client's settings but carries this call's own
            // listener, so a cancel reaches only that listener.
            val call = sharedClient.newBuilder().eventListener(eventListener).build().newCall(request)
            // Suspends until the enqueue callback fires, and cancelling the coroutine cancels the
            // call. A response that arrives after cancellation is closed by the resume's
            // onCancellation lambda.
            val response = suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

                    override fun onResponse(call: Call, response: Response) = continuation.resume(response) { _, value, _ -> value.close() }
                })
            }
            // Becomes true once bodyProvider has returned or thrown, so the watcher's finally
            // block doesn't cancel a call that is already done.
            val finished = AtomicBoolean(false)
            return response.use { opened ->
                coroutineScope {
                    // Cancelling while the body is read cancels the call as well.
                    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                        try {
                            awaitCancellation()
                        } finally {
                            // The watcher ends either because the outer coroutine was cancelled or
                            // because of watcher.cancel() below; the flag tells the two apart.
                            if (!finished.get()) call.cancel()
                        }
                    }
                    try {
                        // Runs on IO because reading an event stream blocks on the socket.
                        withContext(Dispatchers.IO) { bodyProvider(opened) }
                    } finally {
                        finished.set(true)
                        // Without this cancel, coroutineScope would wait forever on the watcher's
                        // awaitCancellation.
                        watcher.cancel()
                    }
                }
            }
        }

        /** A JSON request: a failed status throws HttpStatusException; the body goes through parse. */
        suspend fun executeRemoteMcpRequest(request: Request, parse: (String) -> Any?, onResponse: (Response) -> Unit): Any? =
            executeRemoteMcpRequest(request, EventListener.NONE) { response ->
                onResponse(response)
                // The body is read before the status check so the exception keeps it;
                // isInvalidSessionError looks for "session" in it.
                val body = response.body.string()
                // For example, a 404 Not Found throws with message "HTTP 404: Not Found", code 404
                // and the server's body.
                if (!response.isSuccessful) throw HttpStatusException(body, "HTTP ${response.code}: ${response.message}", response.code)
                parse(body)
            }

        /**
         * Posts a JSON-RPC message to a streamable HTTP endpoint and gives the answer's JSON-RPC
         * message ("" when the server only accepted a notification).
         */
        suspend fun executeHttpJson(config: RemoteMcpServerConfig, url: String, body: String): String =
            postJson(url, body, config, ::jsonRpcMessage) as String

        /**
         * Builds a JSON POST that accepts JSON or an event stream. MCP session headers are added
         * before the configured headers. executeRemoteMcpRequest uses the parse function, and its
         * callback passes each response to rememberMcpSession with the same config.
         */
        suspend fun postJson(url: String, body: String, config: RemoteMcpServerConfig, parse: (String) -> Any?): Any? {
            val builder = Request.Builder()
            builder.url(url)
            builder.method("POST", body.toRequestBody(jsonMediaType))
            builder.header("Content-Type", "application/json")
            builder.header("Accept", "application/json, text/event-stream")
            // Session headers go first so that configured headers with the same name replace them.
            applyMcpSessionHeaders(config, builder)
            applyConfiguredHeaders(config, builder)
            val request = builder.build()
            return executeRemoteMcpRequest(request, parse) { response ->
                rememberMcpSession(config, response)
            }
        }

        /**
         * runCatching turns any thrown exception into a failure result. withTimeoutOrNull turns a
         * call that runs past 1000 ms into a success that holds null. Callers must therefore handle
         * a failure, a null success and a string success as three separate outcomes.
         */
        suspend fun executeHttpJsonWithTimeout(config: RemoteMcpServerConfig, url: String, body: String): Result<String?> =
            runCatching {
                // For example, a server that takes 1500 ms to accept a notification yields
                // Result.success(null); the timeout also cancels the HTTP call through
                // executeRemoteMcpRequest.
                withTimeoutOrNull(1000L) { executeHttpJson(config, url, body) }
            }

        /** The JSON-RPC message of a JSON body, or the last data of an event-stream body. */
        private fun jsonRpcMessage(body: String): String {
            val text = body.trim()
            // A body starting with "{" is taken as a plain JSON message, and an empty body stays
            // "", which rpcResult rejects.
            if (text.isEmpty() || text.startsWith("{")) return text
            // For example, data lines "{a}", "ping" and "{b}" give "{b}"; if no data line starts
            // with "{", the result is "".
            return text.lineSequence().filter { it.startsWith("data:") }.map { it.removePrefix("data:").trim() }
                .lastOrNull { it.startsWith("{") }.orEmpty()
        }

        /** Reads SSE events until the endpoint event and gives its data (the path to post messages to). */
        fun readEndpointEvent(reader: BufferedReader): String {
            // Events of any other type before the endpoint event are read and skipped.
            while (true) {
                val (event, data) = readEvent(reader) ?: throw IOException("SSE stream ended before the endpoint event")
                if (event == "endpoint") return data.trim()
            }
        }

        /** Reads SSE events until the message answering requestId and gives its JSON. */
        fun readSseJsonResponse(reader: BufferedReader, requestId: String): String {
            while (true) {
                val (event, data) = readEvent(reader) ?: throw IOException("SSE stream ended before the response to $requestId")
                // Skips other event types and any data that isn't a JSON object.
                if (event != "message" || !data.trimStart().startsWith("{")) continue
                val message = parseJsonMap(data)
                // Requires a matching id and no method, so a server-to-client request that reuses
                // the id isn't taken as the answer. Ids are compared as strings.
                if (message["id"]?.toString() == requestId && message["method"] == null) return data
            }
        }

        /** One SSE event (its type, "message" by default, and its data lines joined), or null at the end. */
        private fun readEvent(reader: BufferedReader): Pair<String, String>? {
            var event = "message"
            val data = StringBuilder()
            while (true) {
                // When the stream ends, an event still being collected is returned even without
                // its closing blank line.
                val line = reader.readLine() ?: return if (data.isEmpty()) null else event to data.toString()
                when {
                    // A blank line ends an event only once data has been collected; otherwise
                    // reading goes on.
                    line.isEmpty() -> if (data.isNotEmpty()) return event to data.toString()
                    // Lines of other kinds, such as comments or id: and retry: fields, match no
                    // branch and are ignored.
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        // Only one leading space is stripped, and several data lines are joined
                        // with '\n'.
                        data.append(line.removePrefix("data:").removePrefix(" "))
                    }
                }
            }
        }

        /**
         * Resolves relative paths as a browser would: against a base ending in /mcp/sse, the path
         * messages?x=1 becomes /mcp/messages?x=1, while /messages starts at the host root.
         */
        fun resolveAgainstBase(base: String, path: String): String =
            base.toHttpUrl().resolve(path)?.toString() ?: throw IOException("Invalid endpoint: $path")

        /**
         * Parsed with the LONG_OR_DOUBLE gson, so numbers in the map are Long or Double.
         */
        fun parseJsonMap(text: String): Map<String, Any?> =
            cn.com.cyvera.bot.runlog.MapExtensionsKt.mapArg(gson.fromJson(text, Map::class.java))

        /**
         * Posts a message to a legacy SSE session's endpoint; onAccepted runs once the server took
         * it. A failed status throws HttpStatusException.
         */
        suspend fun postMessage(url: String, payload: String, config: RemoteMcpServerConfig, onAccepted: (suspend () -> Unit)?): HttpJsonResponse {
            // Only configured headers are added, no MCP session headers.
            val builder = Request.Builder().url(url).post(payload.toRequestBody(jsonMediaType))
                .header("Accept", "application/json, text/event-stream")
            applyConfiguredHeaders(config, builder)
            // A blocking execute on IO; the body is read in full and the response closed before
            // the status is checked.
            val response = withContext(Dispatchers.IO) {
                sharedClient.newCall(builder.build()).execute().use {
                    HttpJsonResponse(it.code, it.body.string(), it.header("Content-Type"), it.header("Mcp-Session-Id"))
                }
            }
            if (response.code >= 400) throw HttpStatusException(response.body, "HTTP ${response.code}", response.code)
            // Runs only after a status below 400; handleResponse uses it to publish the cancel
            // action.
            onAccepted?.invoke()
            return response
        }

        fun toJson(value: Any?): String = gson.toJson(value)
    }

    /**
     * MODERN is recorded for streamable HTTP sessions and LEGACY for SSE sessions; UNKNOWN is the
     * default until one of them is set.
     */
    enum class ProtocolEra {
        UNKNOWN,
        MODERN,
        LEGACY
    }

    /**
     * Kept in sessionCache and saved as a server's cachedSession; reusableSession accepts it only
     * when it is initialized and its effectiveTransport matches.
     */
    data class RemoteMcpSession(
        val sessionId: String?,
        val protocolVersion: String = DEFAULT_PROTOCOL_VERSION,
        val initialized: Boolean = false,
        val initializeResult: Map<String, Any?> = emptyMap(),
        val effectiveTransport: RemoteMcpTransport? = null,
        val protocolEra: ProtocolEra = ProtocolEra.UNKNOWN
    )

    /**
     * A POST answer read in full, so the body can be checked after the connection is closed.
     */
    data class HttpJsonResponse(
        val code: Int,
        val body: String,
        val contentType: String?,
        val sessionId: String?
    )

    private data class ModernHeaderBinding(
        val name: String,
        val path: List<String>,
        val type: String
    )

    /**
     * Per-instance sessions by server id, consulted before the config's cachedSession; close
     * empties it.
     */
    private val sessionCache = ConcurrentHashMap<String, RemoteMcpSession>()

    // Values passed as null keep what the cached session already holds.
    private fun updateSession(
        key: String,
        sessionId: String? = null,
        protocolVersion: String? = null,
        initialized: Boolean? = null,
        initializeResult: Map<String, Any?>? = null,
        effectiveTransport: RemoteMcpTransport? = null,
        protocolEra: ProtocolEra? = null
    ) {
        /**
         * compute merges atomically per key. A null argument can't clear a field:
         * updateSession(key, initialized = true) keeps the existing sessionId and protocolEra, and
         * a new entry gets the defaults.
         */
        sessionCache.compute(key) { _, current ->
            RemoteMcpSession(
                sessionId = sessionId ?: current?.sessionId,
                protocolVersion = protocolVersion ?: current?.protocolVersion ?: DEFAULT_PROTOCOL_VERSION,
                initialized = initialized ?: current?.initialized ?: false,
                initializeResult = initializeResult ?: current?.initializeResult ?: emptyMap(),
                effectiveTransport = effectiveTransport ?: current?.effectiveTransport,
                protocolEra = protocolEra ?: current?.protocolEra ?: ProtocolEra.UNKNOWN
            )
        }
    }

    private val requestIds = AtomicLong()

    /**
     * The agent's tool mcp.<serverId>.<toolName>: runs the tool on that server with the model's
     * arguments. An unknown server gives ToolExecutionResult.Error.
     */
    suspend fun callTool(toolName: String, arguments: JsonObject): ToolExecutionResult {
        // Only the prefix is stripped, so "mcp.fs.read" becomes "fs.read".
        val name = toolName.removePrefix("mcp.")
        // The longest matching id wins: with servers "a" and "a.b", the name "a.b.run" picks "a.b"
        // with the tool "run". Without the trailing dot, "ab.run" would wrongly match "a".
        val server = loadServers().filter { name.startsWith("${it.id}.") }.maxByOrNull { it.id.length }
            ?: return ToolExecutionResult.Error(toolName, "未知的远程 MCP 工具：$toolName")
        // The kotlinx arguments are turned into text and re-read as a Gson map, which goes into
        // the request params.
        return invokeTool(server, name.removePrefix("${server.id}."), parseJsonMap(arguments.toString()))
    }

    /** The tools of every server (tools/list), as the agent's tool definitions named mcp.<serverId>.<toolName>. */
    suspend fun toolDefinitions(): List<JsonObject> = withContext(Dispatchers.IO) {
        // A server whose listing fails is logged and contributes no tools, so one unreachable
        // server doesn't hide the tools of the others.
        loadServers().flatMap { server ->
            runCatching { listTools(server) }.getOrElse {
                cn.com.cyvera.baselib.util.OmniLog.w("RemoteMcpClient", "Tools of ${server.id} not listed: ${it.message}")
                emptyList()
            }
        }
    }

    private suspend fun listTools(server: RemoteMcpServerConfig): List<JsonObject> {
        // A local function so that the SSE branch and the fallback make the same call.
        suspend fun legacy() = requestLegacySseJson(server, ensureLegacySseSession(server, false, true), "tools/list", emptyMap())
        val result = if (server.transport == RemoteMcpTransport.SSE) {
            legacy()
        } else {
            try {
                // allowFallback = true lets an HTTP 400, 404 or 405 from initialize keep its
                // HttpStatusException type, which the catch below tests.
                requestStreamableHttpJson(server, ensureStreamableSession(server, false, true), "tools/list", emptyMap())
            } catch (error: Throwable) {
                // Only AUTO retries over SSE, and only for those statuses; everything else is
                // rethrown.
                if (server.transport != RemoteMcpTransport.AUTO || !shouldFallbackToSse(error)) throw error
                legacy()
            }
        }
        // Entries that aren't maps are skipped. Server "fs" with tool "read" gives "mcp.fs.read",
        // and a tool without inputSchema gets {"type":"object"}.
        return (result["tools"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { tool ->
            buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", "mcp.${server.id}.${tool["name"]}")
                    // With no description, trim leaves just "[displayName]".
                    put("description", "[${server.displayName}] ${tool["description"] ?: ""}".trim())
                    // The Gson schema map goes through JSON text to become a kotlinx JsonElement.
                    put("parameters", Json.parseToJsonElement(toJson(tool["inputSchema"] ?: mapOf("type" to "object"))))
                })
            }
        }
    }

    /**
     * Ends the server's session of that transport: a streamable HTTP session is deleted on the
     * server (DELETE with its id); the saved session is dropped.
     */
    suspend fun closeSession(server: RemoteMcpServerConfig, transport: RemoteMcpTransport) = withContext(Dispatchers.IO) {
        // Looks in the instance cache first, then in the config; it returns at once when the
        // session belongs to another transport.
        val session = (sessionCache[server.id] ?: server.cachedSession)?.takeIf { it.effectiveTransport == transport }
            ?: return@withContext
        sessionCache.remove(server.id)
        val sessionId = session.sessionId
        // Legacy sessions are only dropped locally; no request goes out for them.
        if (transport == RemoteMcpTransport.STREAMABLE_HTTP && sessionId != null) {
            val builder = Request.Builder().url(server.endpointUrl).delete()
            applyMcpSessionHeaders(server.copy(cachedSession = session), builder)
            applyConfiguredHeaders(server, builder)
            // A failed DELETE is ignored, and local state is cleared either way.
            runCatching { httpClient.newCall(builder.build()).execute().close() }
        }
        // The stored entry is cleared rather than the passed server, whose other fields may be
        // stale, and the file is written only when it still holds a session.
        val stored = loadServers().firstOrNull { it.id == server.id }
        if (stored?.cachedSession != null) persistServers(upsertServer(loadServers(), stored.copy(cachedSession = null)))
    }

    /**
     * Leaves the companion's remembered session ids and shared client as they are.
     */
    override fun close() {
        sessionCache.clear()
        httpClient.connectionPool.evictAll()
    }

    /**
     * The config is re-read on each call, so edited servers apply to the next request.
     */
    private fun loadServers(): List<RemoteMcpServerConfig> = RemoteMcpConfigStore.parse(loadConfig())

    private fun upsertServer(servers: List<RemoteMcpServerConfig>, server: RemoteMcpServerConfig) =
        RemoteMcpConfigStore.upsert(servers, server)

    private fun persistServers(servers: List<RemoteMcpServerConfig>) = saveConfig(RemoteMcpConfigStore.serialize(servers))

    /**
     * The counter keeps ids unique within one instance, and the first eight characters of a random
     * UUID keep instances apart, e.g. "omnibot-3-" plus eight random characters.
     */
    private fun nextId(): String = "omnibot-${requestIds.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}"

    private fun rpc(id: String, method: String, params: Map<String, Any?>): String =
        toJson(mapOf("jsonrpc" to "2.0", "id" to id, "method" to method, "params" to params))

    /**
     * No id, so the server sends no JSON-RPC answer; no params are included.
     */
    private fun notification(method: String): String = toJson(mapOf("jsonrpc" to "2.0", "method" to method))

    private fun initializeParams(protocolVersion: String): Map<String, Any?> = mapOf(
        "protocolVersion" to protocolVersion,
        "capabilities" to emptyMap<String, Any?>(),
        "clientInfo" to mapOf("name" to "cyvera-bot", "version" to "1.0"),
    )

    /** The result of a JSON-RPC answer; its error throws RpcErrorException. */
    private fun rpcResult(text: String): Map<String, Any?> {
        // Covers both an empty body and the "" that jsonRpcMessage gives when a stream holds no
        // JSON message.
        if (text.isBlank()) throw IOException("Empty MCP response")
        val message = parseJsonMap(text)
        (message["error"] as? Map<*, *>)?.let { error ->
            throw RpcErrorException((error["code"] as? Number)?.toInt() ?: -1, error["message"]?.toString() ?: "MCP error")
        }
        return cn.com.cyvera.bot.runlog.MapExtensionsKt.mapArg(message["result"])
    }

    /** The server's initialized session on that transport, unless a refresh is forced. */
    private fun reusableSession(server: RemoteMcpServerConfig, transport: RemoteMcpTransport, forceRefresh: Boolean): RemoteMcpSession? =
        (sessionCache[server.id] ?: server.cachedSession)?.takeIf { !forceRefresh && it.initialized && it.effectiveTransport == transport }

    /** A streamable HTTP session: the cached one, or a new one (initialize, then notifications/initialized). */
    private suspend fun ensureStreamableSession(
        server: RemoteMcpServerConfig,
        forceRefresh: Boolean,
        allowFallback: Boolean
    ): RemoteMcpSession {
        reusableSession(server, RemoteMcpTransport.STREAMABLE_HTTP, forceRefresh)?.let { return it }
        // The remembered id is cleared too, so the new session's id can only come from the
        // initialize response.
        sessionCache.remove(server.id)
        rememberedSessionIds.remove(server.id)
        val requestId = nextId()
        val text = try {
            // cachedSession = null sends no session headers, which asks the server for a new
            // session.
            executeHttpJson(server.copy(cachedSession = null), server.endpointUrl, rpc(requestId, "initialize", initializeParams(DEFAULT_PROTOCOL_VERSION)))
        } catch (error: Throwable) {
            // Without fallback, a status that would send AUTO to SSE is reported as a plain failure.
            if (!allowFallback && shouldFallbackToSse(error)) throw IOException(error.message, error)
            throw error
        }
        val result = rpcResult(text)
        // sessionId is what rememberMcpSession stored from the initialize response, or null when
        // the server sent none; in that case later requests carry no session header.
        updateSession(
            key = server.id,
            sessionId = rememberedSessionIds[server.id],
            protocolVersion = result["protocolVersion"]?.toString(),
            initialized = true,
            initializeResult = result,
            effectiveTransport = RemoteMcpTransport.STREAMABLE_HTTP,
            protocolEra = ProtocolEra.MODERN
        )
        // updateSession has just stored this key, so getValue finds the merged session.
        val session = sessionCache.getValue(server.id)
        // The result is ignored, so a failed or slow notification doesn't fail session setup.
        executeHttpJsonWithTimeout(server.copy(cachedSession = session), server.endpointUrl, notification("notifications/initialized"))
        return session
    }

    private suspend fun requestStreamableHttpJson(
        server: RemoteMcpServerConfig,
        session: RemoteMcpSession,
        method: String,
        params: Map<String, Any?>
    ): Map<String, Any?> =
        rpcResult(executeHttpJson(server.copy(cachedSession = session), server.endpointUrl, rpc(nextId(), method, params)))

    /** A legacy HTTP+SSE session: the cached one, or a new one (initialize, then notifications/initialized). */
    private suspend fun ensureLegacySseSession(
        server: RemoteMcpServerConfig,
        forceRefresh: Boolean,
        allowFallback: Boolean
    ): RemoteMcpSession {
        reusableSession(server, RemoteMcpTransport.LEGACY_HTTP_SSE, forceRefresh)?.let { return it }
        sessionCache.remove(server.id)
        val requestId = nextId()
        // Passes expectResponse = true and no extra initialize, because this stream's own payload
        // is the initialize request.
        val result = rpcResult(executeSseRpcRequest(server, rpc(requestId, "initialize", initializeParams(LEGACY_PROTOCOL_VERSION)), true, requestId) as String)
        // Sent on a stream of its own; with expectResponse = false, handleResponse returns right
        // after the POST is accepted.
        executeSseRpcRequest(server, notification("notifications/initialized"), false, nextId())
        // No sessionId is recorded for legacy sessions; only the version, result, transport and
        // era are stored.
        updateSession(
            key = server.id,
            protocolVersion = result["protocolVersion"]?.toString() ?: LEGACY_PROTOCOL_VERSION,
            initialized = true,
            initializeResult = result,
            effectiveTransport = RemoteMcpTransport.LEGACY_HTTP_SSE,
            protocolEra = ProtocolEra.LEGACY
        )
        return sessionCache.getValue(server.id)
    }

    private suspend fun requestLegacySseJson(
        server: RemoteMcpServerConfig,
        session: RemoteMcpSession,
        method: String,
        params: Map<String, Any?>
    ): Map<String, Any?> {
        val requestId = nextId()
        // The initialize sent first on the new stream has its own id, kept separate from
        // requestId, which names the reply to read.
        val initialize = rpc(nextId(), "initialize", initializeParams(session.protocolVersion))
        return rpcResult(executeSseRpcRequest(server, rpc(requestId, method, params), true, requestId, initialize) as String)
    }

    /** A tool's result as the agent reads it: its text content, else its structured content as JSON. */
    private fun renderToolCallResult(payload: Map<String, Any?>): String {
        // For example, a text part "hi" and an image part of type image/png give "hi\n[image:
        // image/png]"; parts of unknown types are skipped.
        val parts = (payload["content"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().mapNotNull { item ->
            when (item["type"]) {
                "text" -> item["text"]
                "image", "audio" -> "[${item["type"]}: ${item["mimeType"]}]"
                "resource" -> (item["resource"] as? Map<*, *>)?.let { it["text"] ?: it["uri"] }
                "resource_link" -> item["uri"]
                else -> null
            }?.toString()
        }
        // Structured content is used only when no content part produced text.
        val text = parts.joinToString("\n").ifEmpty { payload["structuredContent"]?.let(::toJson).orEmpty() }
        // Throwing here lets invokeTool turn a tool-reported error into ToolExecutionResult.Error
        // with this text.
        if (payload["isError"] == true) throw IllegalStateException(text.ifEmpty { "远程 MCP 工具返回错误" })
        return text
    }

    /** The server no longer knows the session (404), or says so. */
    private fun isInvalidSessionError(error: Throwable): Boolean = when (error) {
        is HttpStatusException -> error.code == 404 || (error.code == 400 && error.responseBody.contains("session", ignoreCase = true))
        is RpcErrorException -> error.message.contains("session", ignoreCase = true)
        else -> false
    }

    /** A server without the streamable HTTP endpoint answers 400, 404 or 405: AUTO then tries SSE. */
    private fun shouldFallbackToSse(error: Throwable): Boolean =
        error is HttpStatusException && error.code in setOf(400, 404, 405)

    private suspend fun invokeTool(
        server: RemoteMcpServerConfig,
        toolName: String,
        arguments: Map<String, Any?>
    ): ToolExecutionResult = withContext(Dispatchers.IO) {
        // Any failure, including a failed SSE fallback, becomes an Error named with the full
        // mcp.<serverId>.<toolName>.
        runCatching {
            val result =
                when (server.transport) {
                    RemoteMcpTransport.STREAMABLE_HTTP -> invokeToolStreamableHttp(
                        server = server,
                        toolName = toolName,
                        arguments = arguments
                    )

                    RemoteMcpTransport.SSE, RemoteMcpTransport.LEGACY_HTTP_SSE -> invokeToolSse(
                        server = server,
                        toolName = toolName,
                        arguments = arguments
                    )

                    RemoteMcpTransport.AUTO -> {
                        try {
                            invokeToolStreamableHttp(
                                server = server,
                                toolName = toolName,
                                arguments = arguments
                            )
                        } catch (error: Throwable) {
                            // Only a 400, 404 or 405 from the streamable attempt switches to SSE;
                            // a failed session refresh arrives as a plain IOException and is
                            // rethrown.
                            if (!shouldFallbackToSse(error)) {
                                throw error
                            }
                            invokeToolSse(
                                server = server,
                                toolName = toolName,
                                arguments = arguments
                            )
                        }
                    }
                }

            // The second element is the session that answered: either the reused one or the one
            // made by a refresh.
            val sessionToPersist = result.second
            val text =
                if (
                    sessionToPersist.effectiveTransport != null &&
                    sessionToPersist != server.cachedSession
                ) {
                    val updated = server.copy(cachedSession = sessionToPersist)
                    persistServers(upsertServer(loadServers(), updated))
                    result.first
                } else {
                    result.first
                }

            ToolExecutionResult.RemoteMcpResult(
                serverId = server.id,
                serverName = server.displayName,
                toolName = toolName,
                displayToolName = "mcp.${server.id}.$toolName",
                text = text
            )
        }.getOrElse { error ->
            ToolExecutionResult.Error(
                toolName = "mcp.${server.id}.$toolName",
                message = error.message ?: "远程 MCP 调用失败"
            )
        }
    }

    private suspend fun invokeToolStreamableHttp(
        server: RemoteMcpServerConfig,
        toolName: String,
        arguments: Map<String, Any?>
    ): Pair<String, RemoteMcpSession> {
        // Reuses the cached session when it can; allowFallback = true keeps fallback-worthy status
        // errors intact for invokeTool.
        val baseSession =
            ensureStreamableSession(
                server = server,
                forceRefresh = false,
                allowFallback = true
            )
        return try {
            val payload =
                requestStreamableHttpJson(
                    server = server,
                    session = baseSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to baseSession
        } catch (error: Throwable) {
            // Only an invalid-session error earns one retry; a second failure propagates.
            if (!isInvalidSessionError(error)) {
                throw error
            }
            // Forces a new session and turns off fallback, so a failure here doesn't switch
            // transports.
            val refreshedSession =
                ensureStreamableSession(
                    server = server,
                    forceRefresh = true,
                    allowFallback = false
                )
            val payload =
                requestStreamableHttpJson(
                    server = server,
                    session = refreshedSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            // The refreshed session is returned so that invokeTool saves it in place of the stale
            // one.
            renderToolCallResult(payload) to refreshedSession
        }
    }

    private suspend fun invokeToolSse(
        server: RemoteMcpServerConfig,
        toolName: String,
        arguments: Map<String, Any?>
    ): Pair<String, RemoteMcpSession> {
        // The same flow as the streamable variant, but each request opens its own event stream.
        val baseSession =
            ensureLegacySseSession(
                server = server,
                forceRefresh = false,
                allowFallback = true
            )
        return try {
            val payload =
                requestLegacySseJson(
                    server = server,
                    session = baseSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to baseSession
        } catch (error: Throwable) {
            // The retry runs once; any error from the refreshed attempt propagates to invokeTool.
            if (!isInvalidSessionError(error)) {
                throw error
            }
            val refreshedSession =
                ensureLegacySseSession(
                    server = server,
                    forceRefresh = true,
                    allowFallback = false
                )
            val payload =
                requestLegacySseJson(
                    server = server,
                    session = refreshedSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to refreshedSession
        }
    }

    /**
     * Keeps the response body and status code so that isInvalidSessionError and
     * shouldFallbackToSse can inspect them.
     */
    class HttpStatusException(
        val responseBody: String,
        override val message: String,
        val code: Int
    ) : IOException(message)

    /**
     * Thrown by rpcResult for a JSON-RPC error; isInvalidSessionError checks its message for
     * "session".
     */
    class RpcErrorException(
        val code: Int,
        override val message: String
    ) : IOException(message)

}

/**
 * The stream request is a body-less GET. Payload, expectResponse and requestId go only to the body
 * provider.
 */
suspend fun executeSseRpcRequest(config: RemoteMcpServerConfig, payload: String, expectResponse: Boolean, requestId: String, initialize: String? = null) : Any? {
    // Opens the event stream at the configured endpoint URL; messages are posted later to the URL
    // that the stream names.
    val messageRequest: Request.Builder = okhttp3.Request.Builder()
            .url(config.endpointUrl)
            .get()
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
        RemoteMcpClient.applyConfiguredHeaders(config, messageRequest)
    // Shared between the stream listener and the request sender
    val sessionRef = Ref.ObjectRef<Any?>()
     // Callers cast the result to String, which is what handleResponse returns.
     return RemoteMcpClient.executeRemoteMcpRequest(
        request = messageRequest.build(),
        eventListener = sseEventListener(sessionRef),
        bodyProvider = sseRequestBody(
            config = config,
            payload = payload,
            expectResponse = expectResponse,
            sessionRef = sessionRef,
            initialize = initialize,
            requestId = requestId
        )
    )
}

/**
 * Handles the opened legacy SSE stream: reads the endpoint event, posts the JSON-RPC payload
 * to it and, when a response is expected, reads the matching reply.
 */
internal suspend fun handleResponse(
    response: Response,
    config: RemoteMcpServerConfig,
    payload: String,
    expectResponse: Boolean,
    cancelPendingRequest: Ref.ObjectRef<(suspend () -> Unit)?>,
    initialize: String?,
    requestId: String
): String {
    val body = response.body
    if (!response.isSuccessful) {
        // On a failed status the body is read so that the exception keeps it.
        val errorBody = body?.string() ?: ""
        throw RemoteMcpClient.HttpStatusException(
            errorBody,
            "HTTP ${response.code}: ${response.message}",
            response.code
        )
    }
    if (body == null) error("SSE response body is empty")
    val reader = body.charStream().buffered()
    // Blocks until the endpoint event arrives; if the stream ends first, an IOException is thrown.
    val endpointPath = RemoteMcpClient.readEndpointEvent(reader)
    val endpointUrl = RemoteMcpClient.resolveAgainstBase(config.endpointUrl, endpointPath)
    // The payload is parsed only to learn its method.
    val method = RemoteMcpClient.parseJsonMap(payload)["method"]?.toString()
    // Only requests awaiting a result can be cancelled; initialize never is
    val cancelRequest: (suspend () -> Unit)? = if (expectResponse && method != "initialize") {
        {
            // The notice names requestId, the id of the reply being awaited, so the server can
            // stop that request.
            RemoteMcpClient.postMessage(
                endpointUrl,
                """{"jsonrpc":"2.0","method":"notifications/cancelled","params":{"requestId":"$requestId"}}""",
                config,
                null
            )
        }
    } else {
        null
    }
    // A legacy session lasts as long as its stream, so this stream's session is initialized first.
    if (initialize != null) {
        // When the POST answer isn't JSON, the initialize reply comes over the stream and is read
        // there and discarded before notifications/initialized is sent.
        val answer = RemoteMcpClient.postMessage(endpointUrl, initialize, config, null)
        if (!answer.body.startsWith("{")) RemoteMcpClient.readSseJsonResponse(reader, RemoteMcpClient.parseJsonMap(initialize)["id"].toString())
        RemoteMcpClient.postMessage(endpointUrl, """{"jsonrpc":"2.0","method":"notifications/initialized"}""", config, null)
    }
    // Published through onAccepted only after the POST is accepted, so a cancel before then sends
    // no notice for a request the server never received.
    val postResponse: suspend () -> Unit = { cancelPendingRequest.element = cancelRequest }
    val postResult = withContext(Dispatchers.IO) {
        RemoteMcpClient.postMessage(endpointUrl, payload, config, postResponse)
    }
    cancelPendingRequest.element = cancelRequest
    if (!expectResponse) {
        // ensureLegacySseSession ignores this result for the notification it sends.
        return "{}"
    }
    // Some servers answer the POST directly instead of over the stream
    if (postResult.code in 200 until 300 && postResult.body.startsWith("{")) {
        return postResult.body
    }
    // Otherwise waits on the stream for the message whose id is requestId.
    return RemoteMcpClient.readSseJsonResponse(reader, requestId)
}

/**
 * Fires the cancel action the request body published (sessionRef) when the request is cancelled,
 * so the server hears of the abandoned request (notifications/cancelled).
 */
internal fun sseEventListener(sessionRef: Ref.ObjectRef<Any?>): EventListener = object : EventListener() {
    // OkHttp calls this when the stream call is cancelled, for example because the coroutine
    // awaiting the tool was cancelled; before the POST was accepted, the element is still null and
    // nothing is sent.
    override fun canceled(call: Call) {
        @Suppress("UNCHECKED_CAST")
        val cancel = sessionRef.element as? (suspend () -> Unit) ?: return
        // Launched on backgroundScope because the cancelled coroutine can no longer run it; a
        // failed notice is swallowed.
        RemoteMcpClient.backgroundScope.launch { runCatching { cancel() } }
    }
}

/** Reads the opened SSE stream with handleResponse: posts the payload and gives the reply. */
internal fun sseRequestBody(
    config: RemoteMcpServerConfig,
    payload: String,
    expectResponse: Boolean,
    sessionRef: Ref.ObjectRef<Any?>,
    initialize: String?,
    requestId: String
): suspend (Response) -> Any? = { response ->
    @Suppress("UNCHECKED_CAST")
    handleResponse(response, config, payload, expectResponse, sessionRef as Ref.ObjectRef<(suspend () -> Unit)?>, initialize, requestId)
}
