package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.baselib.account.AccountRepository
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import io.ktor.http.HttpStatusCode
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.CoroutineContext

class NaIdempotentAdmission : CoroutineContext.Key<CoroutineContext.Element> {
    suspend fun managed(
        baseUrl: String,
        repository: AccountRepository
    ): NaCloudConnection {
        val normalizedBase = officialBaseUrl(baseUrl)
        // The generation is read before the token request, so the connection is bound to the
        // session the token was issued for.
        val generation = repository.sessionGeneration.value
        val token = repository.withCloudAccessToken(generation, null, true) { accessToken, _ -> accessToken }
        return NaCloudConnection(normalizedBase, repository, token, generation)
    }

    suspend fun open(
        context: Context,
        scope: CoroutineScope,
        baseUrl: String,
        purpose: String,
        servers: List<McpServerConfig>
    ): XiaowanMcpSession {
        if (servers.isEmpty()) return XiaowanMcpSession(null, emptyList())
        // 并行连接各服务器，并取回每个连接的工具列表。
        val connected = coroutineScope {
            servers.map { server ->
                async(start = CoroutineStart.UNDISPATCHED) {
                    val connection = XiaowanMcpServerConnection.acquire(context, scope, server, baseUrl, purpose)
                    connection to connection.listTools()
                }
            }.awaitAll()
        }
        val connections = connected.map { it.first }
        val discovered = connected.flatMap { (connection, tools) ->
            tools.map { descriptor -> XiaowanMcpDiscoveredTool(connection, descriptor) }
        }
        val usedNames = mutableSetOf<String>()
        val bindings = discovered.map { entry ->
            val serverSegment = sanitizeMcpToolSegment(entry.connection.serverName, 16)
            val toolSegment = sanitizeMcpToolSegment(entry.descriptor.toolName, 25)
            // The hash covers the connection id and the raw tool name, so tools whose names
            // sanitize to the same segments still get different names. The NUL separator keeps the
            // two parts from running together before hashing. padStart(8) keeps this last segment
            // at least eight characters long.
            val identity = (entry.connection.connectionId + "\u0000" + entry.descriptor.toolName).hashCode().toUInt().toString(16).padStart(8)
            val model = "mcp__${serverSegment}__${toolSegment}__$identity"
            // 重名时截断并追加序号，直到名称唯一。
            var candidate = model
            var duplicate = 2
            // The first collision becomes the model name cut to 61 characters plus "_2", then
            // "_3", and so on until usedNames accepts the candidate.
            while (!usedNames.add(candidate)) candidate = "${model.take(61)}_${duplicate++}"
            XiaowanMcpToolBinding(candidate, entry.connection, entry.descriptor)
        }
        return XiaowanMcpSession(bindings.takeIf { it.isNotEmpty() }?.let { XiaowanMcpCapabilityModule(it) }, connections)
    }

    internal suspend fun open(
        profile: ModelProviderProfile,
        tokenProvider: suspend () -> String,
        listener: () -> Unit,
        endpoint: HttpUrl,
        client: OkHttpClient
    ): ChatGptAgentProviderAccess {
        val access = ChatGptAgentProviderAccess(profile, tokenProvider, listener, endpoint, client)
        try {
            val server = access.server
            server.start()
            // single() throws unless the engine has exactly one connector, and the catch below
            // then closes the access.
            access.port = server.engine.resolvedConnectors().single().port
            return access
        } catch (e: Throwable) {
            access.close()
            throw e
        }
    }

    companion object {
        @JvmField
        val INSTANCE = NaIdempotentAdmission()

        @JvmField
        val `INSTANCE$1` = NaIdempotentAdmission()

        @JvmStatic
        fun adaptResponse(request: AcpLegacyCompatibilityAdapter.Request, response: Any?): Any? {
            val legacyMethod = request.legacyMethod
            if (legacyMethod == null || response !is Map<*, *>) return response
            val map = LinkedHashMap<String, Any?>()
            for ((key, value) in response) {
                map[key.toString()] = value
            }
            // 旧版线程列表接口同时提供 sessions 与 threads 两个字段。
            if (legacyMethod == "thread/list" || legacyMethod == "thread/loaded/list") {
                // putIfAbsent only fills a missing field. When both fields are present, neither is
                // overwritten.
                map["sessions"]?.let { map.putIfAbsent("threads", it) }
                map["threads"]?.let { map.putIfAbsent("sessions", it) }
            }
            return map
        }

        @JvmStatic
        fun oauthErrorStatus(code: String): HttpStatusCode =
            when (code) {
                "network_error", "oauth_request_failed", "refresh_not_ready" -> HttpStatusCode.ServiceUnavailable
                "plan_disabled" -> HttpStatusCode.Forbidden
                "invalid_response" -> HttpStatusCode.BadGateway
                "login_cancelled",
                "invalid_grant",
                "invalid_client",
                "refresh_token_reused",
                "refresh_token_expired",
                "token_expired",
                "invalid_refresh_token",
                "invalid_identity",
                "sign_in_required",
                "refresh_token_invalidated" -> HttpStatusCode.Unauthorized
                else -> HttpStatusCode.InternalServerError
            }

        @JvmStatic
        fun officialBaseUrl(input: String): String {
            val normalized = input.trim().trimEnd('/')
            val url = normalized.toHttpUrl()
            require(
                url.username.isEmpty() &&
                    url.password.isEmpty() &&
                    url.query == null &&
                    url.fragment == null &&
                    url.encodedPath == "/"
            ) { "Cloud 地址必须是不带路径或凭证的服务入口。" }
            require(url.scheme == "https") { "Cloud 连接必须使用 HTTPS。" }
            return url.toString().trimEnd('/')
        }
    }
}
