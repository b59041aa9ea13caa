package cn.com.cyvera.bot.agent

/**
 * Orders a conversation's UI messages: the messages of one agent task (streamMeta.taskId) stay
 * together at the time the task started, the user's turn first, then by stream sequence and time,
 * then thinking, tool and answer phases. AgentToolDefinitionsLambda54 holds the comparator.
 */
object ConversationSnapshotOrdering {
    data class PreparedMessage(
        val taskAnchor: Long,
        val streamSeq: Long?,
        val createdAt: Long,
        val taskKey: String,
        val phaseRank: Int,
        val sequenceRank: Int,
        val originalIndex: Int,
        val payload: Map<String, Any?>,
    )

    /** The user's turn (user == 1) comes before the replies of the same task. */
    fun resolveTurnRank(payload: Map<String, Any?>): Int = if ((payload["user"] as? Number)?.toInt() == 1) 0 else 1

    /**
     * The snapshot in storage order, each message with a creation time later than the one before,
     * so the stored order is the snapshot's. A message without createdAt follows the one before it.
     */
    fun prepareForStorage(messages: List<Map<String, Any?>>): List<PreparedMessage> {
        var previous = System.currentTimeMillis() - messages.size
        val timed = messages.map { message ->
            val createdAt = (message["createdAt"] as? Number)?.toLong() ?: (previous + 1)
            previous = createdAt
            LinkedHashMap(message).apply { put("createdAt", createdAt) }
        }
        var last = Long.MIN_VALUE
        // The comparator takes its input newest first, as history pages arrive.
        return sorted(timed.asReversed()).map { prepared ->
            val createdAt = maxOf(prepared.createdAt, last + 1)
            last = createdAt
            prepared.copy(createdAt = createdAt)
        }
    }

    /** The messages (newest first, as pages arrive) in display order, oldest first. */
    fun sortForDisplay(messages: List<Map<String, Any?>>): ArrayList<Map<String, Any?>> =
        sorted(messages).mapTo(ArrayList()) { it.payload }

    private fun sorted(messages: List<Map<String, Any?>>): List<PreparedMessage> {
        val metas = messages.map { AgentConversationHistorySupport.toStringAnyMap(it["streamMeta"]) }
        val keys = messages.indices.map { index ->
            metas[index]["taskId"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "message:$index"
        }
        val times = messages.map { (it["createdAt"] as? Number)?.toLong() ?: 0L }
        val anchors = HashMap<String, Long>()
        keys.forEachIndexed { index, key -> anchors[key] = minOf(anchors[key] ?: Long.MAX_VALUE, times[index]) }
        val prepared = messages.mapIndexed { index, message ->
            val content = AgentConversationHistorySupport.toStringAnyMap(message["content"])
            val cardType = AgentConversationHistorySupport.toStringAnyMap(content["cardData"])["type"]?.toString()
            PreparedMessage(
                taskAnchor = anchors.getValue(keys[index]),
                streamSeq = (metas[index]["seq"] as? Number)?.toLong(),
                createdAt = times[index],
                taskKey = keys[index],
                phaseRank = when {
                    cardType == "deep_thinking" -> 0
                    (message["type"] as? Number)?.toInt() == 2 -> 1
                    else -> 2
                },
                sequenceRank = (metas[index]["sequence"] as? Number)?.toInt() ?: 0,
                originalIndex = index,
                payload = message,
            )
        }
        // In a task whose messages do not all carry a stream sequence, time decides first.
        val createdAtFirstTaskKeys = prepared.filter { it.streamSeq == null }.mapTo(HashSet()) { it.taskKey }
        val comparator = AgentToolDefinitionsLambda54(5, createdAtFirstTaskKeys)
        return prepared.sortedWith { a, b -> comparator.invoke(a, b) as Int }
    }
}
