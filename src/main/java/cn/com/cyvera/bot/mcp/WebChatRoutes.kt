/*
 * Provides JSON helpers for Ktor web-chat routes, sharing one lazily created Gson instance for
 * both directions. respondJson serializes any value as an application/json response. receiveJson
 * checks the media type, resolves the charset, reads the raw body and parses it in two steps, so
 * only a JSON object is accepted. All input faults surface as Ktor request exceptions.
 */
package cn.com.cyvera.bot.mcp

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.charset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.UnsupportedMediaTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlin.reflect.typeOf
import kotlin.text.Charsets

internal object WebChatRoutes {
    internal val gson: Gson by lazy { Gson() }
    /**
     * The TypeToken keeps the generic Map<String, Any?> type that erasure would drop, so Gson
     * yields nested objects as maps.
     */
    private val requestBodyType = object : TypeToken<Map<String, Any?>>() {}.type

    internal suspend fun respondJson(call: ApplicationCall, body: Any?, status: HttpStatusCode = HttpStatusCode.OK) {
        call.respondText(gson.toJson(body), ContentType.Application.Json, status)
    }

    internal suspend fun receiveJson(call: ApplicationCall): Map<String, Any?> {
        val request = call.request
        val contentType = request.contentType()
        // match ignores parameters, so "application/json; charset=utf-8" passes.
        if (!contentType.match(ContentType.Application.Json)) {
            throw UnsupportedMediaTypeException(contentType)
        }

        val charset = try {
            // With no charset parameter the body is decoded as UTF-8.
            request.contentType().charset() ?: Charsets.UTF_8
        } catch (error: BadContentTypeFormatException) {
            throw BadRequestException(
                "Illegal Content-Type format: ${request.headers[HttpHeaders.ContentType]}",
                error
            )
        }

        // The raw channel is read so the text is decoded with the charset resolved above.
        val channel = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        val body = channel.readRemaining().readText(charset)

        return try {
            // Parsing to JsonObject first rejects arrays and primitives (e.g. "[1]") as
            // JsonParseException, which becomes a 400. An empty body yields null and hits the
            // "Expected a JSON object" branch.
            gson.fromJson(body, JsonObject::class.java)
                ?.let { gson.fromJson<Map<String, Any?>>(it, requestBodyType) }
                ?: throw BadRequestException("Expected a JSON object")
        } catch (error: JsonParseException) {
            throw BadRequestException("Invalid JSON request", error)
        }
    }

    /**
     * Values are trimmed and lowercased, so " Yes " is true. A missing or unrecognized value such
     * as "maybe" returns defaultValue.
     */
    fun boolean(parameters: Parameters, name: String, defaultValue: Boolean): Boolean =
        when (parameters[name]?.trim()?.lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
}
