/*
 * Sends an OkHttp request from a coroutine and resends it a limited number of times on transient
 * failures. naHttpResponse runs each attempt as an enqueued call bridged into a cancellable
 * suspension, and runs the request's guard tags before every attempt. A transient status or I/O
 * error makes it wait and loop. naRetryDelayMillis picks the wait, or returns null when the
 * server-requested wait is too long to retry at all.
 */
package cn.com.cyvera.bot.agent.runtime

import java.io.IOException
import java.net.ProtocolException
import java.security.cert.CertificateException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RealCall

/**
 * A retryable request that gets one of these statuses is sent again if the computed delay allows
 * it.
 */
private val transientStatuses = setOf(408, 429, 500, 502, 503, 504)

internal suspend fun OkHttpClient.naHttpResponse(
    request: Request,
    idempotent: Boolean,
    responseHook: (Response) -> Unit,
): Response {
    // Requests other than GET/HEAD use a client without pooled connections or silent connection retries.
    val client = if (request.method == "GET" || request.method == "HEAD") {
        this
    } else {
        // No idle connections are kept, so each attempt opens a fresh connection. OkHttp's own
        // silent retry is off, so only this loop resends.
        newBuilder().connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).retryOnConnectionFailure(false).build()
    }
    // && binds tighter than ||, so only GETs flagged idempotent and POSTs tagged
    // NaIdempotentAdmission are resent.
    val retryable = request.method == "GET" && idempotent ||
        request.method == "POST" && request.tag(NaIdempotentAdmission::class.java) != null
    val admission = request.tag(NaHttpRequestGuard::class.java)
    var attempt = 0
    while (true) {
        currentCoroutineContext().ensureActive()
        // Guards run before every attempt, retries included, so a guard that throws stops the loop
        // before anything is sent.
        admission?.check?.invoke()
        request.tag(NaHttpAdmissionGuard::class.java)?.check?.invoke()
        attempt += 1
        try {
            return suspendCancellableCoroutine { continuation ->
                val call = RealCall(client, request, forWebSocket = false)
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            continuation.resumeWithException(e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // attempt < 3 caps sending at three times; a transient status on the
                            // third attempt is returned as is.
                            if (retryable && response.code in transientStatuses && attempt < 3) {
                                val wait = naRetryDelayMillis(attempt, response.header("Retry-After"))
                                // Null means Retry-After asked for too long a wait, so the
                                // response is returned rather than retried.
                                if (wait != null) {
                                    response.close()
                                    // The wait leaves the callback as an exception so the delay
                                    // suspends the coroutine, not an OkHttp thread.
                                    continuation.resumeWithException(NaHttpRetry(wait))
                                    return
                                }
                            }
                            responseHook(response)
                            continuation.resume(response)
                        }
                    },
                )
            }
        } catch (error: NaHttpRetry) {
            delay(error.waitMillis)
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws the cancellation instead of retrying the
            // I/O error that call.cancel() causes.
            currentCoroutineContext().ensureActive()
            // TLS, certificate and protocol failures found among the first 16 causes are rethrown
            // without retrying.
            if (!retryable || attempt >= 3 ||
                generateSequence<Throwable>(error) { it.cause }
                    .take(16)
                    .any {
                        it is SSLPeerUnverifiedException ||
                            it is SSLHandshakeException ||
                            it is CertificateException ||
                            it is ProtocolException
                    }
            ) {
                throw error
            }
            // Without a header the helper always returns its fallback, so !! cannot fail: attempt
            // 1 waits 1000 ms, attempt 2 waits 2000 ms.
            delay(
                naRetryDelayMillis(attempt)!!,
            )
        }
    }
}

internal fun naRetryDelayMillis(
    attempt: Int,
    retryAfter: String? = null,
    nowMillis: Long = System.currentTimeMillis(),
): Long? {
    val fallback = attempt.coerceIn(1, 2) * 1000L
    val due = retryAfter?.trim()?.takeIf(String::isNotEmpty)?.let {
        it.toLongOrNull()?.takeIf { seconds -> seconds >= 0 }?.let { seconds ->
            if (seconds > 5) return null
            seconds * 1000L
        } ?: runCatching {
            // Text that is not a non-negative integer is read as an HTTP date: 2 s ahead gives
            // about 2000, a past date gives 0, and unparsable text falls back.
            ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli() - nowMillis
        }.getOrNull()?.coerceAtLeast(0L)
    } ?: return fallback
    // A date more than 5000 ms ahead gives null, like an integer over five seconds.
    return due.takeIf { it <= 5000L }
}
