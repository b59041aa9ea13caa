package cn.com.cyvera.assists.controller.http

import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.ProviderRequestCapabilities
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class HttpController {
    private class AnthropicStreamBlockBuilder(
        val initialBlock: JsonObject
    ) {
        val blockType: String = (initialBlock["type"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val text = StringBuilder((initialBlock["text"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        val thinking = StringBuilder((initialBlock["thinking"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        val signature = StringBuilder((initialBlock["signature"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        /**
         * Tool input JSON always starts empty, unlike the text fields, which are seeded from the
         * initial block.
         */
        val inputJson = StringBuilder()
    }

    private class AnthropicUsageAccumulator {
        var inputTokens: Int = 0
        var cacheCreationInputTokens: Int = 0
        var cacheReadInputTokens: Int = 0
        var outputTokens: Int = 0
        var sawUsage: Boolean = false

        fun merge(usage: JsonObject?) {
            if (usage == null) return
            (usage["input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                // Each field replaces the earlier value instead of adding to it, and a field
                // missing from this event keeps its previous value. Negative counts become 0.
                inputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
            (usage["cache_creation_input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                cacheCreationInputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
            (usage["cache_read_input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                cacheReadInputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
            (usage["output_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                outputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
        }

        fun toOpenAIUsage(): JsonObject? {
            // No snapshot is returned until at least one usage field has parsed as an Int.
            if (!sawUsage) return null
            // Anthropic reports cached input separately; OpenAI counts it as part of the prompt.
            val promptTokens = (
                inputTokens.toLong() +
                    cacheCreationInputTokens.toLong() +
                    cacheReadInputTokens.toLong()
                ).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // The sum is done in Long so that two large counts clamp to Int.MAX_VALUE instead of
            // wrapping negative.
            val totalTokens = (promptTokens.toLong() + outputTokens.toLong())
                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            return buildJsonObject {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", outputTokens)
                put("total_tokens", totalTokens)
                put("prompt_tokens_details", buildJsonObject {
                    put("cached_tokens", cacheReadInputTokens)
                    put("cache_creation_tokens", cacheCreationInputTokens)
                })
            }
        }
    }

    private data class AiRequestLogSeed(
        val label: String,
        val model: String,
        val protocolType: String,
        val url: String,
        val method: String = "POST",
        val stream: Boolean,
        val requestJson: String,
        val conversationId: Long
    )

    private data class CompletionRequestVariant(
        val name: String,
        val request: ChatCompletionRequest
    )

    private data class ChatCompletionRouteInfo(
        val requestedModel: String,
        val resolvedModel: String,
        val apiBase: String?,
        val providerProfileId: String?,
        val providerProfileName: String?,
        val routeTag: String?,
        val bindingApplied: Boolean,
        val bindingProfileMissing: Boolean,
        val overrideApplied: Boolean,
        val protocolType: String,
        val wireApi: String,
        val providerCapabilities: ProviderRequestCapabilities
    )

    private class RequestTokenUsageAccumulator(
        private val protocolType: String,
        private val conversationId: Long,
        private val model: String,
        private val record: (TokenUsageRecord) -> Unit
    ) {
        /**
         * These counters are assigned, never summed, so the last usage seen for a field wins.
         */
        private var promptTokens = 0
        private var completionTokens = 0
        private var cachedTokens = 0
        private var cacheCreationTokens = 0
        private var reasoningTokens = 0
        private var textTokens = 0
        private val anthropic = AnthropicUsageAccumulator()
        private var finished = false

        /**
         * The lock keeps finish from reading the counters while a capture is halfway through
         * updating them.
         */
        @Synchronized
        fun capture(chunk: String) {
            // Chunks that arrive after finish are ignored.
            if (finished) return
            // A chunk that does not parse as JSON is skipped instead of failing the stream.
            runCatching {
                completionJson.parseToJsonElement(chunk)
            }.onSuccess { mergePayload(it) }
        }

        @Synchronized
        fun finish() {
            // Repeated calls record at most once.
            if (finished) return
            finished = true
            val hasUsage = listOf(
                promptTokens,
                completionTokens,
                reasoningTokens,
                textTokens,
                cachedTokens,
                cacheCreationTokens
            ).any { it > 0 }
            // A request with no non-zero count writes no record.
            if (!hasUsage) return
            record(
                TokenUsageRecord(
                    conversationId = conversationId,
                    model = model,
                    promptTokens = promptTokens,
                    completionTokens = completionTokens,
                    reasoningTokens = reasoningTokens,
                    textTokens = textTokens,
                    cachedTokens = cachedTokens,
                    cacheCreationTokens = cacheCreationTokens
                )
            )
        }

        private fun mergePayload(element: JsonElement) {
            when (element) {
                is JsonArray -> element.forEach { mergePayload(it) }
                is JsonObject -> {
                    // Usage may sit at the top level, under "message", or under "response". All
                    // present copies are merged in that order, and later ones overwrite earlier
                    // ones.
                    val usages = listOfNotNull(
                        element["usage"] as? JsonObject,
                        (element["message"] as? JsonObject)?.get("usage") as? JsonObject,
                        (element["response"] as? JsonObject)?.get("usage") as? JsonObject
                    )
                    usages.forEach { usage ->
                        if (protocolType.equals("anthropic", ignoreCase = true)) {
                            anthropic.merge(usage)
                            // The accumulator keeps its latest value for each field, so every
                            // Anthropic event produces a full OpenAI-shaped snapshot. For example,
                            // input 10, cache creation 100, cache read 200 and output 50 give
                            // prompt 310 and total 360.
                            anthropic.toOpenAIUsage()?.let { normalizedUsage ->
                                mergeCounters(normalizedUsage)
                            }
                        } else {
                            mergeCounters(usage)
                        }
                    }
                }
                else -> Unit
            }
        }

        private fun mergeCounters(usage: JsonObject) {
            // The OpenAI key is checked before the Responses-style key, so prompt_tokens wins when
            // both are present.
            countTokens(usage, "prompt_tokens", "input_tokens")?.let { promptTokens = it }
            countTokens(usage, "completion_tokens", "output_tokens")?.let { completionTokens = it }
            ((usage["prompt_tokens_details"] ?: usage["input_tokens_details"]) as? JsonObject)
                ?.also { details ->
                    countTokens(details, "cached_tokens")?.let { cachedTokens = it }
                }
                ?.also { details ->
                    countTokens(details, "cache_creation_tokens")?.let { cacheCreationTokens = it }
                }
            ((usage["completion_tokens_details"] ?: usage["output_tokens_details"]) as? JsonObject)
                ?.also { details ->
                    countTokens(details, "reasoning_tokens")?.let { reasoningTokens = it }
                }
                ?.also { details ->
                    countTokens(details, "text_tokens")?.let { textTokens = it }
                }
        }

        // Returns the first key holding a numeric value, clamped to the Int range.
        private fun countTokens(obj: JsonObject, vararg keys: String): Int? {
            keys.forEach { key ->
                (obj[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()?.let {
                    // For example, "-5" becomes 0 and "3000000000" becomes 2147483647. A
                    // non-integer value such as "12.5" fails toLongOrNull and the next key is
                    // tried.
                    return it.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                }
            }
            return null
        }
    }
}
