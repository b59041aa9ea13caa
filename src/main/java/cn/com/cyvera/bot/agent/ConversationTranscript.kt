package cn.com.cyvera.bot.agent

/** A conversation's messages as text to copy, or as an export. */
object ConversationTranscript {
    /** Each message's text under its speaker, messages separated by a blank line; cards give their summary. */
    fun clipboard(messages: List<Map<String, Any?>>): String = messages.mapNotNull { message ->
        val content = AgentConversationHistorySupport.toStringAnyMap(message["content"])
        val text = content["text"]?.toString()?.trim().orEmpty().ifEmpty {
            AgentConversationHistorySupport.toStringAnyMap(content["cardData"])["summary"]?.toString()?.trim().orEmpty()
        }
        if (text.isEmpty()) null else (if ((message["user"] as? Number)?.toInt() == 1) "User" else "Assistant") + ": " + text
    }.joinToString("\n\n")

    /** The conversation with its messages and their text, as one map. */
    fun export(conversationId: Long, mode: String, messages: List<Map<String, Any?>>): Map<String, Any?> = mapOf(
        "conversationId" to conversationId,
        "mode" to mode,
        "exportedAt" to System.currentTimeMillis(),
        "text" to clipboard(messages),
        "messages" to messages,
    )
}
