package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object AgentConversationHistorySupport {
    /**
     * The anonymous TypeToken subclass keeps the Map<String, Any> type argument available to Gson
     * at runtime.
     */
    private val readMapTypeAdapter = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}
    // Whole numbers read back as Long, as the UI sent them, not as Double.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /** The JSON object in raw as a map; blank or unreadable JSON gives an empty map. */
    fun readMap(raw: String?): Map<String, Any?> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { gson.fromJson<Map<String, Any?>>(raw, readMapTypeAdapter.type) }.getOrNull() ?: emptyMap()
    }

    fun toStringAnyMap(value: Any?): Map<String, Any?> = MapExtensionsKt.mapArg(value)

    /** The maps of a list, each keyed by strings; anything else gives an empty list. */
    fun toListOfStringAnyMap(value: Any?): List<Map<String, Any?>> =
        (value as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map(::toStringAnyMap)

    /** A Boolean, or the text "true"/"false" (any case); anything else gives fallback. */
    fun parseBoolean(value: Any?, fallback: Boolean): Boolean = when (value) {
        is Boolean -> value
        is String -> value.trim().lowercase().toBooleanStrictOrNull() ?: fallback
        else -> fallback
    }

    fun canonicalAgentToolName(name: String): String = name.trim()

    fun firstNonBlank(vararg values: Any?): String = MapExtensionsKt.firstNonBlank(*values)

    /**
     * The stored tool payload with the incoming fields over it, where a null or blank incoming
     * value keeps the stored one, and the given status and summary.
     */
    fun mergeToolPayload(
        existing: Map<String, Any?>,
        incoming: Map<String, Any?>,
        status: String,
        summary: String,
    ): Map<String, Any?> {
        val merged = LinkedHashMap(existing)
        incoming.forEach { (key, value) ->
            if (value != null && (value !is String || value.isNotBlank() || merged[key] == null)) merged[key] = value
        }
        merged["status"] = status
        merged["summary"] = summary
        return merged
    }

    /** The text a compaction summary message starts with. */
    private const val CONTEXT_SUMMARY_MARKER = "[context_summary]"

    /** The summary of the compacted earlier conversation, as the message the model reads in its place. */
    fun buildContextSummaryAssistantMessage(summary: String): ChatCompletionMessage =
        ChatCompletionMessage("assistant", JsonPrimitive(CONTEXT_SUMMARY_MARKER + "\n" + summary.trim()))

    fun isContextSummaryMessage(message: ChatCompletionMessage): Boolean =
        ((message.content as? JsonPrimitive)?.contentOrNull ?: "").startsWith(CONTEXT_SUMMARY_MARKER)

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
