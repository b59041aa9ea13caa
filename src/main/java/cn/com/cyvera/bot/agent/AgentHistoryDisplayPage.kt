package cn.com.cyvera.bot.agent

import androidx.sqlite.SQLiteConnection
import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.baselib.database.AgentConversationEntrySlice
import cn.com.cyvera.baselib.database.`AgentConversationEntryDao_Impl$$ExternalSyntheticLambda14`
import cn.com.cyvera.baselib.database.`AgentConversationEntryDao_Impl$$ExternalSyntheticLambda19`
import java.io.ByteArrayOutputStream
import java.io.File

/** A stored entry to show; fullPayloadFile holds its payload when that was written out to a file. */
data class AgentHistoryDisplayEntry(
    val entry: AgentConversationEntry,
    val fullPayloadFile: File? = null,
)

/** Entries newest first; nextOffset is where the next page starts. */
data class AgentHistoryDisplayPage(
    val nextOffset: Int,
    val entries: List<AgentHistoryDisplayEntry>,
    val hasMore: Boolean,
) : ConversationMessagePageResult

/** A page of a conversation's history: the display entries of one page, or its display messages. */
interface ConversationMessagePageResult

/**
 * Runs a page query built like queryDisplayPage (conversation id and candidates bound twice, then
 * limit and offset) on the connection. One row more than limit is read to tell whether more remain.
 * Texts the query left out for being over 32768 bytes are read back in chunks.
 */
@Suppress("UNCHECKED_CAST")
internal fun queryEntries(
    connection: SQLiteConnection,
    sql: String,
    conversationId: Long,
    candidates: List<String>,
    duplicateCandidateCount: Int,
    limit: Int,
    offset: Int,
): AgentHistoryDisplayPage {
    val slices = `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda19`(
        sql, conversationId, candidates, duplicateCandidateCount, limit + 1, offset,
    ).invoke(connection) as List<AgentConversationEntrySlice>
    val entries = slices.take(limit).map { slice ->
        var entry = slice.entry
        if (slice.summaryBytes > 32768) entry = entry.copy(summary = readText(connection, entry.id, true))
        if (slice.payloadBytes > 32768) entry = entry.copy(payloadJson = readText(connection, entry.id, false))
        AgentHistoryDisplayEntry(entry)
    }
    return AgentHistoryDisplayPage(offset + entries.size, entries, slices.size > limit)
}

private fun readText(connection: SQLiteConnection, id: Long, fromSummary: Boolean): String {
    val bytes = ByteArrayOutputStream()
    while (true) {
        val chunk = `AgentConversationEntryDao_Impl$$ExternalSyntheticLambda14`(bytes.size() + 1L, id, fromSummary)
            .invoke(connection) as ByteArray?
        if (chunk == null || chunk.isEmpty()) break
        bytes.write(chunk)
    }
    return bytes.toString(Charsets.UTF_8.name())
}
