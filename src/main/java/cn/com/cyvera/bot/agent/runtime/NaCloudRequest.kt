package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.account.AccountApiException
import cn.com.cyvera.baselib.account.AccountNotAuthenticatedException
import io.ktor.server.engine.ShutdownHookLambda
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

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
        builder.tag(NaIdempotentAdmission::class.java, NaIdempotentAdmission.INSTANCE)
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
        return connection.execute(runtime.client, request, true, ShutdownHookLambda(10, operation, runtime)) as Map<*, *>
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
