/*
 * Reads capability fields from loosely typed JSON objects and brings provider model options into
 * one consistent form. Each JSON helper tries its keys in order and returns the first value it can
 * read. normalize lowercases and dedupes reasoning levels, then fills missing flags from them,
 * treating none and off as disabled reasoning.
 */
package cn.com.cyvera.baselib.llm

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

internal object ProviderModelCapabilities {
    enum class DeepSeekRoute {
        OPENAI,
        ANTHROPIC
    }

    val disabledLevels: Set<String> = setOf("none", "off")
    val anthropicEffortLevels = listOf("low", "medium", "high", "xhigh", "max")
    val reasoningParameters = setOf(
        "reasoning", "reasoning_effort", "include_reasoning", "thinking",
        "enable_thinking", "thinking_budget", "reasoning_budget",
    )

    /**
     * Non-string or blank values are skipped, so the search goes on to the next key.
     */
    fun text(obj: JsonObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }

    fun boolean(obj: JsonObject, vararg keys: String): Boolean? =
        keys.firstNotNullOfOrNull { key ->
            val value = obj[key] as? JsonPrimitive ?: return@firstNotNullOfOrNull null
            // Unknown words yield null, letting the next key be tried.
            value.booleanOrNull ?: when (value.contentOrNull?.trim()?.lowercase()) {
                "1", "true", "yes", "supported", "enabled" -> true
                "0", "false", "no", "unsupported", "disabled" -> false
                else -> null
            }
        }

    fun capabilitySupported(key: String, obj: JsonObject): Boolean? =
        (obj[key] as? JsonObject)?.let { boolean(it, "supported") }

    fun levelArray(obj: JsonObject, vararg keys: String): List<String>? =
        keys.firstNotNullOfOrNull { key ->
            (obj[key] as? JsonArray)?.mapNotNull { element ->
                when (element) {
                    is JsonPrimitive -> element
                    is JsonObject -> (element["effort"] ?: element["value"]) as? JsonPrimitive
                    else -> null
                }?.takeIf { it.isString }?.contentOrNull?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
            }?.distinct()
        }

    fun normalize(option: ProviderModelOption): ProviderModelOption {
        // A null or empty display name falls back to the id.
        val name = option.displayName.orEmpty().ifEmpty { option.id }
        val normalized = option.copy(
            displayName = name,
            inputModalities = option.inputModalities.orEmpty(),
            outputModalities = option.outputModalities.orEmpty(),
            supportedReasoningLevels = option.supportedReasoningLevels.orEmpty(),
        )
        // Only an explicit false clears the reasoning fields; null is derived below.
        if (normalized.reasoning == false) {
            return normalized.copy(
                supportedReasoningLevels = emptyList(),
                defaultReasoningLevel = null,
                reasoningCanDisable = null,
                reasoningDefaultEnabled = false,
            )
        }
        var levels = normalized.supportedReasoningLevels
            .map { it.trim().lowercase() }
            .filter(String::isNotEmpty)
            .distinct()
        // takeIf turns false into null: true when none or off is listed, otherwise unknown.
        var canDisable = normalized.reasoningCanDisable ?: levels.any { it in disabledLevels }.takeIf { it }
        // Levels [low, off] with canDisable false become [low].
        if (canDisable == false) levels = levels.filterNot { it in disabledLevels }
        // OFF becomes off and is kept only if listed, or if disabling is known to work.
        val defaultLevel = normalized.defaultReasoningLevel?.trim()?.lowercase()?.takeIf { level ->
            level in levels || (level in disabledLevels && canDisable == true)
        }
        // Missing reasoning becomes true only when a non-disabled level remains; a missing
        // default-enabled flag becomes false only when the default is none or off.
        return normalized.copy(
            reasoning = normalized.reasoning ?: levels.any { it !in disabledLevels }.takeIf { it },
            supportedReasoningLevels = levels,
            defaultReasoningLevel = defaultLevel,
            reasoningCanDisable = canDisable,
            reasoningDefaultEnabled = normalized.reasoningDefaultEnabled ?: false.takeIf { defaultLevel in disabledLevels },
        )
    }
}
