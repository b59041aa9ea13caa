/*
 * Rewrites a Responses API request body into the form sent for ChatGPT plan usage. normalize
 * rejects server-side context keys and turns a bare string input into a one-message user array. It
 * splits tools into function-like tools carried inside input and remote tools kept at top level.
 * It drops unsupported fields, forces store off and streaming on, and renames system messages to
 * developer.
 */
package cn.com.cyvera.baselib.llm.chatgpt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object ChatGptResponsesRequest {
    fun normalize(body: JsonObject): JsonObject {
        // A key counts as set only when it exists and is not JSON null, so an explicit null
        // passes. The message names the first set key in list order.
        if (
            listOf("previous_response_id", "conversation", "prompt").any {
                body[it] != null && body[it] !is JsonNull
            }
        ) {
            throw IllegalArgumentException(
                "ChatGPT requires complete context in input; ${
                    listOf("previous_response_id", "conversation", "prompt").first {
                        body[it] != null && body[it] !is JsonNull
                    }
                } is not supported over HTTP."
            )
        }
        // Example: "input":"hi" becomes [{"role":"user","content":"hi"}]. A missing key or an
        // object throws "required", while an explicit null, being a JsonPrimitive that is not a
        // string, fails the require instead.
        val input = when (val rawInput = body["input"]) {
            is JsonArray -> rawInput
            is JsonPrimitive -> {
                require(rawInput.isString) { "Responses input must be an array or a string." }
                JsonArray(
                    listOf(
                        JsonObject(
                            mapOf(
                                "role" to JsonPrimitive("user"),
                                "content" to rawInput,
                            ),
                        ),
                    ),
                )
            }
            else -> throw IllegalArgumentException("Responses input is required.")
        }
        val additionalTools = mutableListOf<JsonElement>()
        val remoteTools = mutableListOf<JsonElement>()
        // A missing or null tools key means no tools, and any other non-array value throws.
        for (tool in body["tools"]?.takeUnless { it is JsonNull }?.let {
            require(it is JsonArray) { "Responses tools must be an array." }
            it
        } ?: emptyList()) {
            // A tool that is not an object or has no recognized type reaches the else branch, so
            // one bad tool rejects the whole request.
            when (((tool as? JsonObject)?.get("type") as? JsonPrimitive)?.content) {
                "function", "custom" -> additionalTools += tool
                "web_search", "web_search_preview", "namespace" -> remoteTools += tool
                else -> throw IllegalArgumentException(
                    "This Responses tool type is not supported by ChatGPT plan usage."
                )
            }
        }
        return buildJsonObject {
            for ((name, value) in body) {
                // input, tools, store and stream are skipped here because they are written below
                // with normalized values.
                if (name !in omittedFields && name !in listOf("input", "tools", "store", "stream").toSet()) {
                    put(name, value)
                }
            }
            put("store", false)
            put("stream", true)
            // The tools key is left out entirely when only function or custom tools were given.
            if (remoteTools.isNotEmpty()) {
                put("tools", JsonArray(remoteTools))
            }
            val normalizedInput = mutableListOf<JsonElement>()
            // All function and custom tools travel in one developer item placed ahead of every
            // message.
            if (additionalTools.isNotEmpty()) {
                normalizedInput += JsonObject(
                    mapOf(
                        "type" to JsonPrimitive("additional_tools"),
                        "role" to JsonPrimitive("developer"),
                        "tools" to JsonArray(additionalTools),
                    ),
                )
            }
            for (item in input) {
                val value = item as? JsonObject
                // Only object items whose role is system are changed; map addition overwrites role
                // and keeps the other keys, and non-object items pass through unchanged.
                if ((value?.get("role") as? JsonPrimitive)?.content == "system") {
                    normalizedInput += JsonObject(value!! + ("role" to JsonPrimitive("developer")))
                } else {
                    normalizedInput += item
                }
            }
            put("input", JsonArray(normalizedInput))
        }
    }

    /**
     * Also lists the three context keys, so copies of them set to explicit null are still dropped.
     */
    private val omittedFields = setOf(
        "background", "max_output_tokens", "max_tool_calls", "metadata",
        "moderation", "multi_agent", "prompt_cache_retention", "safety_identifier",
        "temperature", "top_logprobs", "top_p", "truncation", "user",
        "previous_response_id", "conversation", "prompt",
    )
}
