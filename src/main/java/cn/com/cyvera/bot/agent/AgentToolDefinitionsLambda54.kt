package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.i18n.PromptLocale

/**
 * Ids 0–4 choose between a Chinese and an English string. Any other id is a message comparator,
 * and captured must then be a Set<String> of task keys.
 */
class AgentToolDefinitionsLambda54(
    val classId: Int,
    val captured: Any?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0, 1, 2, 3, 4 -> {
                val zhValue = p1 as String
                val enValue = p2 as String
                // Any locale other than ZH_CN, including null, yields the English value.
                return if (captured == PromptLocale.ZH_CN) zhValue else enValue
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val createdAtFirstTaskKeys = captured as Set<String>
                val message = p1 as ConversationSnapshotOrdering.PreparedMessage
                val other = p2 as ConversationSnapshotOrdering.PreparedMessage
                // Keys are compared in order: task anchor, turn rank, task, stream sequence and creation
                // time, phase, sequence rank, and finally original index.
                val anchorOrder = message.taskAnchor.compareTo(other.taskAnchor)
                if (anchorOrder != 0) return anchorOrder
                val turnOrder = ConversationSnapshotOrdering.resolveTurnRank(message.payload)
                    .compareTo(ConversationSnapshotOrdering.resolveTurnRank(other.payload))
                if (turnOrder != 0) return turnOrder
                // Tasks that start together stay apart, so each task's own rule below keeps the order
                // transitive.
                if (message.taskKey != other.taskKey) return message.taskKey.compareTo(other.taskKey)
                // Messages without a stream sequence sort after those that have one
                val streamSeq = message.streamSeq ?: Long.MAX_VALUE
                val otherStreamSeq = other.streamSeq ?: Long.MAX_VALUE
                val createdOrder = message.createdAt.compareTo(other.createdAt)
                val streamOrder = streamSeq.compareTo(otherStreamSeq)
                // Within a listed task, creation time decides before the stream sequence
                if (message.taskKey == other.taskKey && createdAtFirstTaskKeys.contains(message.taskKey)) {
                    if (createdOrder != 0) return createdOrder
                    if (streamOrder != 0) return streamOrder
                } else {
                    if (streamOrder != 0) return streamOrder
                    if (createdOrder != 0) return createdOrder
                }
                val phaseOrder = message.phaseRank.compareTo(other.phaseRank)
                if (phaseOrder != 0) return phaseOrder
                val sequenceOrder = message.sequenceRank.compareTo(other.sequenceRank)
                if (sequenceOrder != 0) return sequenceOrder
                // The last tie-break is reversed. Of two otherwise equal messages, the one with
                // the larger originalIndex sorts first, so the result is 0 only for equal indices.
                return -(message.originalIndex.compareTo(other.originalIndex))
            }
        }
    }
}
