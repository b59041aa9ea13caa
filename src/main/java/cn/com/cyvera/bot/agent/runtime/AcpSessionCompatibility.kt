package cn.com.cyvera.bot.agent.runtime

/** Maps between the ACP ids (sessionId, promptId) and the thread and turn ids the app's callers use. */
internal object AcpSessionCompatibility {
    private val hostKeys = listOf("agentId", "conversationId", "threadId", "turnId", "promptId")

    /** Adds threadId beside sessionId and turnId beside promptId, where they are missing. */
    fun withLegacyIds(payload: LinkedHashMap<String, Any?>): LinkedHashMap<String, Any?> = payload.apply {
        stringValue("sessionId", this)?.let { putIfAbsent("threadId", it) }
        stringValue("promptId", this)?.let { putIfAbsent("turnId", it) }
    }

    /** The params an agent is sent: the session id (from threadId when that is all there is), without the app's own keys. */
    fun wireParams(args: Map<String, Any?>): LinkedHashMap<String, Any?> = LinkedHashMap(args).apply {
        (stringValue("sessionId", args) ?: stringValue("threadId", args))?.let { put("sessionId", it) }
        hostKeys.forEach { remove(it) }
    }
}
