package cn.com.cyvera.bot.mcp

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.assists.controller.http.asSingleAttemptInferenceBody
import cn.com.cyvera.baselib.account.AccountApiException
import cn.com.cyvera.baselib.account.AccountNotAuthenticatedException
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.DeepSeekProvider
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.OpenAiWireApi
import cn.com.cyvera.baselib.llm.requestLogJson
import cn.com.cyvera.baselib.llm.toStreamingRequestBody
import cn.com.cyvera.bot.agent.runtime.NaCloudRuntime
import cn.com.cyvera.bot.agent.runtime.NaHttpAdmissionGuard
import cn.com.cyvera.bot.agent.runtime.NaHttpRequestGuard
import cn.com.cyvera.bot.agent.runtime.NaIdempotentAdmission
import cn.com.cyvera.bot.agent.runtime.NaRuntimeException
import cn.com.cyvera.bot.agent.runtime.naHttpFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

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
    requestId: String
): String {
    // The error body is read before throwing so the server's message travels with the HTTP status
    // code.
    val body = response.body
    if (!response.isSuccessful) {
        val errorBody = body?.string() ?: ""
        throw RemoteMcpClient.HttpStatusException(
            errorBody,
            "HTTP ${response.code}: ${response.message}",
            response.code
        )
    }
    if (body == null) error("SSE response body is empty")
    val reader = body.charStream().buffered()
    // The endpoint event has to be read before anything is posted. The same buffered reader is
    // reused later for the reply, so it must not be replaced.
    val endpointPath = RemoteMcpClient.readEndpointEvent(reader)
    val endpointUrl = RemoteMcpClient.resolveAgainstBase(config.endpointUrl, endpointPath)
    // If the payload has no method, this is null and the request stays cancellable.
    val method = RemoteMcpClient.parseJsonMap(payload)["method"]?.toString()
    // Only requests awaiting a result can be cancelled; initialize never is
    val cancelRequest: (suspend () -> Unit)? = if (expectResponse && method != "initialize") {
        {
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
    // The cancel action is published through postMessage's callback, and then again after the post
    // returns. That way it is set even if the callback is never invoked.
    val postResponse: suspend () -> Unit = { cancelPendingRequest.element = cancelRequest }
    val postResult = withContext(Dispatchers.IO) {
        RemoteMcpClient.postMessage(endpointUrl, payload, config, postResponse)
    }
    cancelPendingRequest.element = cancelRequest
    // Notifications expect no reply, so the stream is not read further.
    if (!expectResponse) {
        return "{}"
    }
    // Some servers answer the POST directly instead of over the stream
    if (postResult.code in 200 until 300 && postResult.body.startsWith("{")) {
        return postResult.body
    }
    return RemoteMcpClient.readSseJsonResponse(reader, requestId)
}

/**
 * Executes a JSON request against the NA cloud API and maps transport failures to
 * [NaRuntimeException]s tagged with the request's operation.
 */
internal suspend fun CoroutineScope.executeNaCloudRequest(
    runtime: NaCloudRuntime,
    path: String,
    method: String,
    idempotent: Boolean,
    admissionCheck: (() -> Boolean)?,
    body: Map<*, *>?
): Map<*, *> {
    // The caller's scope is captured so the transport failure callback reports against it.
    val scope = this
    val connection = runtime.connection()
    // This is null when the context carries no revision. The guard compares it with the connection
    // at request time.
    val revision = currentCoroutineContext()[NaCloudRuntime.ConnectionRevision]?.value
    // Order matters: "/api/conversations/x/messages" must match message_admission before the
    // session_load prefix. A plain GET "/api/conversations" has no trailing slash and maps to
    // "request".
    val operation = when {
        path == "/api/status" -> "status"
        path == "/api/conversations" && method == "POST" -> "session_create"
        path.endsWith("/messages") -> "message_admission"
        path.startsWith("/api/runs/") -> "run_read"
        path.startsWith("/api/conversations/") -> "session_load"
        else -> "request"
    }
    val builder = Request.Builder()
    builder.url(connection.apiBaseUrl + path)
    builder.header("Accept", "application/json")
    builder.tag(
        NaHttpRequestGuard::class.java,
        NaHttpRequestGuard { runtime.checkConnectionRevision(connection, revision) }
    )
    if (idempotent) {
        builder.tag(NaIdempotentAdmission::class.java, NaIdempotentAdmission)
    }
    if (admissionCheck != null) {
        builder.tag(NaHttpAdmissionGuard::class.java, NaHttpAdmissionGuard(admissionCheck))
    }
    // GET sends no body. Other methods always send JSON, which is an empty object when body is
    // null.
    val requestBody = if (method == "GET") {
        null
    } else {
        runtime.gson.toJson(body ?: emptyMap<Any, Any>()).toRequestBody("application/json".toMediaType())
    }
    builder.method(method, requestBody)
    try {
        val request = builder.build()
        // A result that is not a Map throws ClassCastException. That is not an IOException, so it
        // is rethrown unchanged below.
        return connection.execute(runtime.client, request, true) {
            runtime.reportTransportFailure(operation, scope)
        } as Map<*, *>
    } catch (e: Exception) {
        if (e is CancellationException || e is NaRuntimeException) throw e
        // Inspect at most 16 levels of the cause chain
        val causes = generateSequence<Throwable>(e) { it.cause }.take(16).toList()
        // Cancellation and already-mapped runtime errors pass through untouched, even when they
        // are wrapped. The 16-level limit bounds the walk on cyclic cause chains.
        if (causes.any { it is CancellationException || it is NaRuntimeException }) throw e
        // An account API error wins over every other classification, and its status code is used.
        // The outermost one is taken.
        val accountError = causes.filterIsInstance<AccountApiException>().firstOrNull()
        if (accountError != null) {
            throw naHttpFailure(accountError.statusCode, e, operation)
        }
        // Checks run from most to least specific. SSL and socket timeout exceptions are
        // IOExceptions, so they must come before the generic IO case.
        val failureKind = when {
            causes.any { it is AccountNotAuthenticatedException } -> "na_authentication_required"
            causes.any {
                it is SSLHandshakeException ||
                    it is SSLPeerUnverifiedException ||
                    it is CertificateException ||
                    it is CertPathValidatorException
            } -> "na_tls_certificate_failure"
            causes.any {
                // Only an InterruptedIOException whose message is "timeout" counts as a timeout;
                // other interruptions fall to connection failure.
                it is SocketTimeoutException ||
                    (it is InterruptedIOException && it.message.equals("timeout", ignoreCase = true))
            } -> "na_request_timeout"
            causes.any { it is IOException } -> "na_connection_failed"
            else -> throw e
        }
        throw NaRuntimeException(failureKind, operation, cause = e)
    }
}
