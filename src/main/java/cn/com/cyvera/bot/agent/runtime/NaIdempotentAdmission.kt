/*
 * Validates cloud base URLs, opens cloud connections and starts local provider servers, and holds
 * static helpers that map OAuth error codes to HTTP statuses and reshape legacy responses. managed
 * checks the base URL first, then reads the session generation, then makes the token call, and
 * builds the connection from those results. open starts the access object's server and records its
 * port, closing the access if any step fails. The companion keeps two separate instances.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.account.AccountRepository
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import io.ktor.http.HttpStatusCode
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import kotlin.coroutines.CoroutineContext

class NaIdempotentAdmission : CoroutineContext.Key<CoroutineContext.Element> {
    /**
     * An invalid base URL throws from officialBaseUrl before the repository is touched; the lambda
     * only hands back the userId it is given.
     */
    suspend fun managed(
        baseUrl: String,
        repository: AccountRepository
    ): NaCloudConnection {
        val normalizedBase = officialBaseUrl(baseUrl)
        // The generation is read before the token request, so the connection is bound to the
        // session (and its user) the token was issued for.
        val generation = repository.sessionGeneration.value
        val userId = repository.withCloudAccessToken(generation, null, true) { userId, _ -> userId }
        return NaCloudConnection(normalizedBase, repository, userId, generation)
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
            // single() throws when the started engine has zero or several connectors, which lands
            // in the catch below.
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
        internal fun adaptResponse(request: AcpLegacyCompatibilityAdapter.Request, response: Any?): Any? {
            val legacyMethod = request.legacyMethod
            if (legacyMethod == null || response !is Map<*, *>) return response
            val map = LinkedHashMap<String, Any?>()
            for ((key, value) in response) {
                map[key.toString()] = value
            }
            // 旧版线程列表接口同时提供 sessions 与 threads 两个字段。
            if (legacyMethod == "thread/list" || legacyMethod == "thread/loaded/list") {
                // putIfAbsent only fills a missing or null key, so a response with just sessions
                // gains an equal threads entry, and a response that has both keeps both.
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
            // OkHttp gives a bare host the path "/", so the check below rejects any real path;
            // unparseable input throws here.
            val url = normalized.toHttpUrl()
            require(
                url.username.isEmpty() &&
                    url.password.isEmpty() &&
                    url.query == null &&
                    url.fragment == null &&
                    url.encodedPath == "/"
            ) { "Cloud 地址必须是不带路径或凭证的服务入口。" }
            require(url.scheme == "https") { "Cloud 连接必须使用 HTTPS。" }
            // Removes the root slash that OkHttp adds back.
            return url.toString().trimEnd('/')
        }
    }
}
