package cn.com.cyvera.bot.webchat

/**
 * A non-blank harnessId wins, then a non-blank providerId; whitespace-only ids count as missing.
 */
fun resolveConversationHarnessOwner(conversationMode: String?, providerId: String?, harnessId: String?): String? {
    val explicitHarnessId = harnessId?.trim().orEmpty().takeIf { it.isNotEmpty() }
    if (explicitHarnessId != null) return explicitHarnessId

    val explicitProviderId = providerId?.trim().orEmpty().takeIf { it.isNotEmpty() }
    if (explicitProviderId != null) return explicitProviderId

    // Case and surrounding spaces are ignored; other or null modes give no owner.
    return when (conversationMode?.trim()?.lowercase()) {
        "normal", "chat_only" -> "xiaowan-acp"
        else -> null
    }
}
