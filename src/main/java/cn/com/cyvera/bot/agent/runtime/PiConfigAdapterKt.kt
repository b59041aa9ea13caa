package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ProviderModelOption
import com.google.gson.GsonBuilder
import java.util.Locale

/** Pi's executable thinking-level order, excluding Omnibot's `off` sentinel. */
val piEnabledThinkingLevels = listOf(
    "minimal",
    "low",
    "medium",
    "high",
    "xhigh",
    "max"
)

/**
 * The anthropic protocol wins regardless of wireApi; otherwise only "responses", trimmed and
 * case-insensitive, selects openai-responses, and anything else, including null, gives
 * openai-completions.
 */
fun piApi(credentials: AgentProviderCredentials): String {
    if (credentials.protocolType == "anthropic") return "anthropic-messages"
    return if (
        credentials.wireApi
            ?.trim()
            ?.lowercase(Locale.ROOT) ==
        "responses"
    ) {
        "openai-responses"
    } else {
        "openai-completions"
    }
}

/** An Anthropic base URL as the service root the SDKs append /v1/messages to: no trailing slash or /v1. */
fun normalizeAnthropicServiceRoot(baseUrl: String): String =
    baseUrl.trim().trimEnd('/').removeSuffix("/v1").trimEnd('/')

/** An OpenAI-compatible base URL as the engines take it: trimmed, without a trailing slash. */
fun normalizeOpenCodeBaseUrl(baseUrl: String): String = baseUrl.trim().trimEnd('/')

/** Where Kimi Code keeps its settings in the terminal, so the files the app writes are the ones it reads. */
fun kimiCodeBaseEnvironment(): Map<String, String> = mapOf("KIMI_SHARE_DIR" to "/root/.kimi")

/** Kimi Code's config file for the shared provider and its models (the selected one first and default). */
fun buildKimiCodeManagedFiles(
    credentials: AgentProviderCredentials,
    modelId: String,
    runtimeModelOptions: List<ProviderModelOption> = emptyList(),
): Map<String, String> {
    val providerType = when {
        credentials.protocolType == "anthropic" -> "anthropic"
        piApi(credentials) == "openai-responses" -> "openai_responses"
        else -> "openai_legacy"
    }
    val models = (listOf(runtimeModelOptions.firstOrNull { it.id == modelId } ?: ProviderModelOption(modelId)) + runtimeModelOptions).distinctBy { it.id }
    val config = linkedMapOf<String, Any?>(
        "default_model" to modelId,
        "models" to models.associate { option ->
            option.id to linkedMapOf("provider" to "omnibot", "model" to option.id, "max_context_size" to (option.contextLimit ?: 128_000))
        },
        "providers" to mapOf(
            "omnibot" to linkedMapOf(
                "type" to providerType,
                "base_url" to if (providerType == "anthropic") normalizeAnthropicServiceRoot(credentials.baseUrl) else normalizeOpenCodeBaseUrl(credentials.baseUrl),
                "api_key" to if (credentials.isHostManaged) "" else credentials.apiKey,
                "custom_headers" to credentials.customHeaders,
            ),
        ),
    )
    return mapOf("/root/.kimi/config.json" to GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(config) + "\n")
}
