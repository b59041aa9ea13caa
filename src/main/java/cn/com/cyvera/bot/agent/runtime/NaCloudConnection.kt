/*
 * Sends HTTP requests to a cloud service, either with a fixed development token or with an access
 * token from an account repository. The connection is also a coroutine context element, so code
 * further down a coroutine can look it up. The public execute checks that the request goes to the
 * same server and then picks the token source. The private execute adds the bearer header and the
 * request guard, runs the call and checks for cancellation before and after it. prepareWorkspace
 * uses this path to read the workspace and, if allowed, to claim one.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.account.AccountApiException
import cn.com.cyvera.baselib.account.AccountRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.server.engine.ShutdownHookLambda
import java.security.MessageDigest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * A connection is managed when it has an account; otherwise it uses developmentToken for
 * authorization.
 */
class NaCloudConnection(
    val baseUrl: String,
    val account: AccountRepository? = null,
    internal val userId: String? = null,
    internal val generation: Long = 0L,
    internal val developmentToken: String = "",
) : AbstractCoroutineContextElement(Key) {
    /**
     * With this key, a coroutine can get the connection through
     * coroutineContext[NaCloudConnection].
     */
    companion object Key : CoroutineContext.Key<NaCloudConnection>

    val managed: Boolean
        get() = account != null

    // Short hex digest of the base URL and user id
    val prefix = "na:${MessageDigest.getInstance("SHA-256").digest(
        (baseUrl + userId?.let { "\n$it" }.orEmpty()).toByteArray(),
    ).take(8).joinToString("", transform = { "%02x".format(it) })}:"
    val apiBaseUrl: String
        get() = baseUrl + if (managed) "/v1/cloud/na" else ""
    suspend fun <T> execute(
        client: OkHttpClient,
        request: Request,
        allowRetry: Boolean,
        reader: (Response) -> T,
    ): T {
        // The scheme, host and port must all match baseUrl, or require throws
        // IllegalArgumentException before any token is used.
        require(request.url.scheme == baseUrl.toHttpUrl().scheme &&
            request.url.host == baseUrl.toHttpUrl().host &&
            request.url.port == baseUrl.toHttpUrl().port)
        // Managed connections may only reach the cloud API paths
        if (managed) require(request.url.encodedPath.startsWith("/v1/cloud/"))
        // Unmanaged path: the development token is sent as it is, and a blank token means no
        // Authorization header is added.
        val accountRepository = account ?: return execute(
            request,
            client,
            allowRetry,
            reader,
            developmentToken,
        )
        // The account supplies the token for this generation and user id; GET requests ask for a
        // forced refresh.
        return accountRepository.withCloudAccessToken(
            generation = generation,
            expectedCurrentUserId = userId,
            forceRefresh = request.method == "GET",
        ) { _, token -> execute(request, client, allowRetry, ShutdownHookLambda(9, this@NaCloudConnection, reader) as (Response) -> T, token) }
    }

    /**
     * Only a managed connection turns a 401 into AccountApiException (the account then refreshes its
     * token and runs the request once more). Other codes, and every code on an unmanaged
     * connection, go to the reader unchanged.
     */
    internal fun <T> readAuthorized(response: Response, reader: (Response) -> T): T =
        if (managed && response.code == 401) throw AccountApiException("authentication_required", "登录已失效，请重新连接。", 401) else reader(response)

    /**
     * Callers must check the request target first, as the public execute does.
     */
    private suspend fun <T> execute(
        request: Request,
        client: OkHttpClient,
        allowRetry: Boolean,
        reader: (Response) -> T,
        token: String,
    ): T {
        // Stops a cancelled coroutine before the request is sent.
        currentCoroutineContext().ensureActive()
        // The guard tag carries this connection and the original request, so naRequestSecurity can
        // inspect them on the client side.
        val authorized = request.newBuilder()
            .apply {
                if (token.isNotBlank()) header("Authorization", "Bearer $token")
            }
            .tag(
                NaHttpRequestGuard::class.java,
                NaHttpRequestGuard { naRequestSecurity(this@NaCloudConnection, request) }
            )
            .build()
        // The reader runs inside use, so the response is closed once the reader returns, and the
        // result must not depend on the body after that.
        val result = client.naHttpResponse(authorized, allowRetry) {}.use { response -> reader(response) }
        // A cancellation that happens during the call discards the result that was read.
        currentCoroutineContext().ensureActive()
        return result
    }

    suspend fun prepareWorkspace(
        client: OkHttpClient,
        allowBootstrap: Boolean,
    ) {
        // Unmanaged connections have no workspace to prepare.
        if (!managed) return
        var workspace = prepareWorkspaceRequest(client, "GET")
        // If the GET response has no workspace (the key is missing or null), a claim is made, but
        // only when allowBootstrap is set.
        if (workspace["workspace"] == null && allowBootstrap) {
            workspace = prepareWorkspaceRequest(client, "POST")
        }
        // Only a JSON true passes this check; false, null or a missing field throws
        // IllegalStateException with the message below.
        check(workspace["executionAvailable"] == true) {
            "云端空间尚未准备好，请稍后重试。"
        }
    }

    private suspend fun prepareWorkspaceRequest(
        client: OkHttpClient,
        method: String,
    ): Map<String, Any?> {
        // GET reads /v1/cloud/workspace, while POST claims it at /v1/cloud/workspace/claim with an
        // empty JSON object as the body.
        val suffix = if (method == "POST") "/claim" else ""
        return execute(
            client = client,
            request = Request.Builder().url("$baseUrl/v1/cloud/workspace$suffix")
                .apply {
                    if (method == "POST") {
                        method("POST", "{}".toRequestBody("application/json".toMediaType()))
                    }
                }
                .build(),
            allowRetry = true,
        ) { response ->
            val value: Map<String, Any?> = Gson().fromJson(
                response.body.string(),
                object : TypeToken<Map<String, Any?>>() {}.type,
            )
            value
        }
    }
}
