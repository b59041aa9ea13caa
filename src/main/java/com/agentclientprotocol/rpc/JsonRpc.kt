package com.agentclientprotocol.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** The JSON of ACP messages: unknown keys are read past, absent optional members are left out. */
val AcpJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/** A JSON-RPC request id: a number or a string, written back as it came. */
@Serializable(with = RequestIdSerializer::class)
sealed class RequestId {
    data class NumberId(val value: Long) : RequestId()

    data class StringId(val value: String) : RequestId()
}

internal object RequestIdSerializer : KSerializer<RequestId> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: RequestId) =
        (encoder as JsonEncoder).encodeJsonElement(
            when (value) {
                is RequestId.NumberId -> JsonPrimitive(value.value)
                is RequestId.StringId -> JsonPrimitive(value.value)
            }
        )

    override fun deserialize(decoder: Decoder): RequestId {
        val id = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        return if (id.isString) RequestId.StringId(id.content) else RequestId.NumberId(id.long)
    }
}

/** A JSON-RPC method name, such as "session/prompt". */
@JvmInline
value class MethodName(val name: String) {
    override fun toString(): String = name
}

@Serializable
data class JsonRpcError(val code: Int, val message: String, val data: JsonElement? = null)

/** One JSON-RPC 2.0 message: a request (with an id), a notification (without) or a response. */
@Serializable(with = JsonRpcMessageSerializer::class)
sealed class JsonRpcMessage

data class JsonRpcRequest(val id: RequestId, val method: MethodName, val params: JsonElement? = null) : JsonRpcMessage()

data class JsonRpcNotification(val method: MethodName, val params: JsonElement? = null) : JsonRpcMessage()

/** A response carries either its result (JSON null when the method returns nothing) or an error. */
data class JsonRpcResponse(val id: RequestId, val result: JsonElement? = null, val error: JsonRpcError? = null) : JsonRpcMessage()

internal object JsonRpcMessageSerializer : KSerializer<JsonRpcMessage> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: JsonRpcMessage) {
        val json = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            when (value) {
                is JsonRpcRequest -> {
                    put("id", AcpJson.encodeToJsonElement(RequestId.serializer(), value.id))
                    put("method", JsonPrimitive(value.method.name))
                    value.params?.let { put("params", it) }
                }
                is JsonRpcNotification -> {
                    put("method", JsonPrimitive(value.method.name))
                    value.params?.let { put("params", it) }
                }
                is JsonRpcResponse -> {
                    put("id", AcpJson.encodeToJsonElement(RequestId.serializer(), value.id))
                    if (value.error != null) {
                        put("error", AcpJson.encodeToJsonElement(JsonRpcError.serializer(), value.error))
                    } else {
                        put("result", value.result ?: JsonNull)
                    }
                }
            }
        }
        (encoder as JsonEncoder).encodeJsonElement(json)
    }

    override fun deserialize(decoder: Decoder): JsonRpcMessage {
        val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        val id = json["id"]?.takeIf { it != JsonNull }?.let { AcpJson.decodeFromJsonElement(RequestId.serializer(), it) }
        val method = json["method"]?.jsonPrimitive?.content
        val params = json["params"]?.takeIf { it != JsonNull }
        return when {
            method != null && id != null -> JsonRpcRequest(id, MethodName(method), params)
            method != null -> JsonRpcNotification(MethodName(method), params)
            id != null -> JsonRpcResponse(
                id,
                json["result"],
                json["error"]?.takeIf { it != JsonNull }?.let { AcpJson.decodeFromJsonElement(JsonRpcError.serializer(), it) },
            )
            else -> throw IllegalArgumentException("Not a JSON-RPC message: $json")
        }
    }
}
