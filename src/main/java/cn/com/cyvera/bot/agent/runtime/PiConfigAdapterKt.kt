package cn.com.cyvera.bot.agent.runtime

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
