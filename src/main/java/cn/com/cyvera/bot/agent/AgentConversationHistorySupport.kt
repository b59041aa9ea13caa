package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.AgentConversationEntry

object AgentConversationHistorySupport {
    /**
     * The anonymous TypeToken subclass keeps the Map<String, Any> type argument available to Gson
     * at runtime.
     */
    private val readMapTypeAdapter = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}

    data class ThinkingEntryRef(
        val index: Int,
        val entry: AgentConversationEntry,
        val taskId: String,
        val payload: MutableMap<String, Any?>,
        val cardData: MutableMap<String, Any?>,
        val startTime: Long,
        val sequenceRank: Int
    )
    data class CompactionSelection(
        val entriesToCompact: List<AgentConversationEntry>,
        val cutoffEntryDbId: Long
    )

}
