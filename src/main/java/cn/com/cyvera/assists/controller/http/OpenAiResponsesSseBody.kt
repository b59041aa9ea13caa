/*
 * Relabels a successful HTTP response as a server-sent event stream when it carries Responses
 * events. It peeks at the body without consuming it and notes whether it starts with a UTF-8 byte
 * order mark. It either trusts an event-stream content type or sniffs the first lines. A rewrite
 * wraps the same source, minus the mark, in a body typed as an event stream.
 */
package cn.com.cyvera.assists.controller.http

import java.io.EOFException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.ByteString.Companion.decodeHex

internal object OpenAiResponsesSseBody {
    fun normalize(response: Response): Response {
        if (!response.isSuccessful) return response
        val body = response.body
        val isEventStream = body.contentType().isResponseEventStream()

        val source = body.source()
        val peekedSource = source.peek()
        // Peeking lets the mark check and line sniffing read ahead while the real source still
        // starts at its first byte.
        val hasUtf8Bom = peekedSource.rangeEquals(0, utf8Bom)
        if (hasUtf8Bom) peekedSource.skip(utf8Bom.size.toLong())
        if (!isEventStream && !peekedSource.hasResponseEventLine()) return response
        // An event-stream body without a mark is already usable and is returned untouched.
        if (isEventStream && !hasUtf8Bom) return response

        // If the body already says "event-stream", only the BOM needs
        // removal; otherwise the body is relabeled as an event stream.
        if (hasUtf8Bom) source.skip(utf8Bom.size.toLong())
        val normalizedBody = object : ResponseBody() {
            override fun contentType(): MediaType = eventStreamType
            override fun contentLength(): Long {
                val contentLength = body.contentLength()
                // A known length shrinks by the mark's size; an unknown length of -1 passes
                // through unchanged.
                return if (contentLength >= 0 && hasUtf8Bom) contentLength - utf8Bom.size else contentLength
            }
            override fun source(): BufferedSource = source
        }
        return response.newBuilder()
            .body(normalizedBody)
            .build()
    }

    private fun MediaType?.isResponseEventStream(): Boolean {
        return this != null && type == "text" && subtype == "event-stream"
    }

    /**
     * The first line that is neither framing nor a recognized event decides the result as false.
     */
    private fun BufferedSource.hasResponseEventLine(): Boolean {
        var scannedBytes = 0L
        repeat(MAX_SCANNED_LINES) {
            if (scannedBytes >= MAX_SCANNED_BYTES) return false
            val line = try {
                // The limit shrinks as lines are consumed, so an overlong or unterminated line
                // throws EOFException and the scan stops.
                readUtf8LineStrict(MAX_SCANNED_BYTES - scannedBytes)
            } catch (_: EOFException) {
                return false
            }
            // Adds the newline's byte so the budget tracks bytes consumed.
            scannedBytes += line.toByteArray(Charsets.UTF_8).size + "\n".toByteArray(Charsets.UTF_8).size
            when {
                // Tolerate only simple SSE transport framing before the
                // Responses event. A random JSON/HTML body must not be accepted.
                line.isEmpty() || line.startsWith(":") || line.startsWith("id:") || line.startsWith("retry:") -> Unit
                responseEventLine.matches(line) -> return true
                line.startsWith("data:") -> {
                    val payload = line.removePrefix("data:").removePrefix(" ")
                    // Bad JSON, a non-object payload or a missing type leaves type null, which
                    // rejects the body.
                    val type = runCatching {
                        ((Json.parseToJsonElement(payload) as? JsonObject)?.get("type") as? JsonPrimitive)?.contentOrNull
                    }.getOrNull()
                    if (type?.startsWith("response.") == true || type == "error") return true
                    return false
                }
                else -> return false
            }
        }
        return false
    }

    private const val MAX_SCANNED_LINES = 16
    private const val MAX_SCANNED_BYTES = 1024L
    /**
     * matches() needs the whole line, e.g. "event: response.output_text.delta" or "event:error".
     */
    val responseEventLine = Regex("event: ?(?:response\\.[A-Za-z0-9_.-]+|error)")
    val eventStreamType = "text/event-stream".toMediaType()
    val utf8Bom = "efbbbf".decodeHex()
}
