package cn.com.cyvera.baselib.llm

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One call to a model provider as the request log keeps it: what was sent, and what came back.
 */
data class AiRequestLogEntry(
    val id: String,
    val createdAt: Long,
    val label: String,
    val model: String,
    val protocolType: String,
    val url: String,
    val method: String,
    val stream: Boolean,
    val conversationId: Long,
    val requestJson: String,
    val success: Boolean,
    val statusCode: Int?,
    val responseBody: String?,
    val error: String?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "createdAt" to createdAt,
        "label" to label,
        "model" to model,
        "protocolType" to protocolType,
        "url" to url,
        "method" to method,
        "stream" to stream,
        "conversationId" to conversationId,
        "requestJson" to requestJson,
        "success" to success,
        "statusCode" to statusCode,
        "responseBody" to responseBody,
        "error" to error,
    )
}

/**
 * The recent AI request log: the newest entries first, in MMKV, each body capped. Callers hold the
 * object's monitor around a read ("Locked").
 */
object AiRequestLogStore {
    private const val KEY = "ai_request_logs_v1"
    private const val MAX_ENTRIES = 10
    private const val MAX_BODY_CHARS = 64 * 1024
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val pretty: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()

    fun readEntriesLocked(mmkv: MMKV): List<AiRequestLogEntry> = runCatching {
        gson.fromJson<List<AiRequestLogEntry>>(
            mmkv.decodeString(KEY) ?: return emptyList(),
            object : TypeToken<List<AiRequestLogEntry>>() {}.type
        )
    }.getOrNull().orEmpty()

    fun append(entry: AiRequestLogEntry) = synchronized(this) {
        val mmkv = MMKV.defaultMMKV()
        val capped = entry.copy(
            requestJson = entry.requestJson.take(MAX_BODY_CHARS),
            responseBody = entry.responseBody?.take(MAX_BODY_CHARS),
        )
        mmkv.encode(KEY, gson.toJson((listOf(capped) + readEntriesLocked(mmkv)).take(MAX_ENTRIES)))
    }

    /** JSON text pretty-printed; anything else (or null) comes back as it was. */
    fun prettyJsonOrRaw(text: String?): String? =
        text?.let { raw ->
            runCatching { JsonParser.parseString(raw).takeIf { it.isJsonObject || it.isJsonArray }?.let(pretty::toJson) }
                .getOrNull() ?: raw
        }

    /** The events of a stream as one pretty JSON array; an event that is not JSON stays a string. */
    fun buildStreamResponseJson(rawEvents: List<String>): String {
        if (rawEvents.isEmpty()) return ""
        val array = com.google.gson.JsonArray()
        rawEvents.forEach { event ->
            array.add(runCatching { JsonParser.parseString(event) }.getOrNull() ?: com.google.gson.JsonPrimitive(event))
        }
        return pretty.toJson(array)
    }
}

/** The request JSON as the request log keeps it. */
fun Json.requestLogJson(payload: JsonObject): String = encodeToString(JsonObject.serializer(), payload)

/** A JSON request body for a streaming inference call. */
fun Json.toStreamingRequestBody(payload: JsonObject): RequestBody =
    encodeToString(JsonObject.serializer(), payload).toRequestBody("application/json".toMediaType())
