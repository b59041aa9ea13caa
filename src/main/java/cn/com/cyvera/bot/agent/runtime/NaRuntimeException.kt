package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.permission.isLocalNetworkEndpoint
import java.net.InetAddress
import okhttp3.Request

/**
 * A failed Na call: its kind (one of naRuntimeFailureKinds), the phase it failed in, and the HTTP
 * status when the cloud answered one. The message is the kind's user message.
 */
class NaRuntimeException(
    val failureKind: String,
    val phase: String,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : RuntimeException(naRuntimeFailureMessage(failureKind), cause)

/**
 * Checked before each attempt of a Na request (a request tag): it throws, or answers false, when the
 * request may no longer go out (its connection or notification state is no longer current).
 */
class NaHttpRequestGuard(private val body: () -> Any?) {
    val check: () -> Unit = {
        if (body() == false) throw NaRuntimeException("na_connection_changed", "request")
    }
}

/** Checked before each attempt of a message admission: false when the prompt was cancelled meanwhile. */
class NaHttpAdmissionGuard(private val body: () -> Any?) {
    val check: () -> Unit = {
        if (body() == false) throw NaAttachmentCancelled()
    }
}

/** A transient answer to retry after waitMillis. */
class NaHttpRetry(val waitMillis: Long) : Exception()

/** The prompt was cancelled before the cloud admitted its message. */
class NaAttachmentCancelled : Exception("Na prompt cancelled")

/** A Na request goes over HTTPS, or plain HTTP only to this device or a local network endpoint. */
internal fun naRequestSecurity(connection: NaCloudConnection, request: Request) {
    if (request.url.isHttps) return
    val loopback = runCatching { InetAddress.getByName(request.url.host).isLoopbackAddress }.getOrDefault(false)
    if (!loopback && !isLocalNetworkEndpoint(request.url.toString())) {
        throw NaRuntimeException("na_tls_certificate_failure", if (connection.managed) "connection" else "request")
    }
}
