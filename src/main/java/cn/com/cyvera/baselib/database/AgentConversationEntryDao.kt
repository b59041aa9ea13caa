package cn.com.cyvera.baselib.database

import androidx.room.RoomDatabase

/**
 * The entries of conversation threads; AppDatabase_Impl supplies the implementation. Reads that
 * carry a summary or payload give text over 32768 bytes as '' with its full byte length, and
 * readTextChunk reads such text back in 32768-byte chunks.
 */
abstract class AgentConversationEntryDao {
    /** The database the implementation runs on. */
    abstract val db: RoomDatabase

    /** Inserts, or replaces the row with the same id when id is not 0; returns the row id. */
    abstract suspend fun insert(entry: AgentConversationEntry): Long

    /** Every entry of one conversation and mode, stream events included, oldest first. */
    abstract suspend fun getEntries(conversationId: Long, conversationMode: String): List<AgentConversationEntry>

    abstract suspend fun getByEntryId(conversationId: Long, conversationMode: String, entryId: String): AgentConversationEntrySlice?

    /** Up to 32768 bytes of the summary or payload of entry id, from byte start (1-based). */
    abstract suspend fun readTextChunk(id: Long, fromSummary: Boolean, start: Long): ByteArray?

    /** Non-stream entries of one conversation and mode with ids above afterId, newest first. */
    abstract suspend fun getThreadEntriesDescPage(
        conversationId: Long,
        conversationMode: String,
        afterId: Long,
        limit: Int,
        offset: Int,
    ): List<AgentConversationEntrySlice>

    abstract suspend fun getToolEventHeadersAfter(conversationId: Long, afterId: Long): List<AgentConversationEntryHeader>

    abstract suspend fun getLatestUpdatedHeader(conversationId: Long): AgentConversationEntryHeader?

    abstract suspend fun getLatestHeader(conversationId: Long): AgentConversationEntryHeader?

    abstract suspend fun getEarliestHeader(conversationId: Long): AgentConversationEntryHeader?

    abstract suspend fun getSummaryPreview(id: Long): String?

    /** Non-stream entries of the conversation. */
    abstract suspend fun countEntries(conversationId: Long): Int?

    /** Sets the outcome of a running tool event still at expectedUpdatedAt; 0 when it moved on. */
    abstract suspend fun finishRunningToolEvent(
        id: Long,
        status: String?,
        summary: String?,
        updatedAt: Long,
        expectedUpdatedAt: Long,
    ): Int

    abstract suspend fun existsProtectedEntryInList(
        conversationId: Long,
        modes: List<String>,
        entryIds: List<String>,
        maxDbId: Long,
    ): Boolean

    abstract suspend fun deleteByEntryIdList(conversationId: Long, modes: List<String>, entryIds: List<String>): Int

    abstract suspend fun deleteByConversation(conversationId: Long): Int

    abstract suspend fun deleteByConversation(conversationId: Long, conversationMode: String): Int

    /** Conversations holding stream_event rows, which older versions stored for ACP updates. */
    abstract suspend fun getStreamEventConversationIds(): List<Long>

    abstract suspend fun deleteStreamEvents(): Int

    /** The whole thread of one conversation and mode, oldest first, with full texts; one transaction. */
    open suspend fun getThreadEntriesAsc(conversationId: Long, conversationMode: String): List<AgentConversationEntry> =
        threadEntriesAsc(conversationId, conversationMode)

    /**
     * Up to limit non-stream entries with ids above afterId, newest first, read pageSize at a time,
     * with the texts the page query left out read back in full; one transaction.
     */
    open suspend fun getThreadEntriesDescPaged(
        conversationId: Long,
        conversationMode: String,
        pageSize: Int,
        limit: Int,
        afterId: Long,
    ): List<AgentConversationEntry> = threadEntriesDescPaged(conversationId, conversationMode, pageSize, limit, afterId)

    /** The body of getThreadEntriesAsc, which the implementation runs inside its transaction. */
    suspend fun threadEntriesAsc(conversationId: Long, conversationMode: String): List<AgentConversationEntry> =
        getThreadEntriesDescPaged(conversationId, conversationMode, 16, Int.MAX_VALUE, 0L).asReversed()

    /** The body of getThreadEntriesDescPaged, which the implementation runs inside its transaction. */
    suspend fun threadEntriesDescPaged(
        conversationId: Long,
        conversationMode: String,
        pageSize: Int,
        limit: Int,
        afterId: Long,
    ): List<AgentConversationEntry> {
        val entries = ArrayList<AgentConversationEntry>()
        while (entries.size < limit) {
            val page = getThreadEntriesDescPage(
                conversationId,
                conversationMode,
                afterId,
                minOf(pageSize, limit - entries.size),
                entries.size,
            )
            page.forEach { entries += fullEntry(it) }
            if (page.size < pageSize) break
        }
        return entries
    }

    /** The slice's entry with a summary or payload over 32768 bytes read back whole. */
    suspend fun fullEntry(slice: AgentConversationEntrySlice): AgentConversationEntry {
        var entry = slice.entry
        if (slice.summaryBytes > 32768) entry = entry.copy(summary = readText(entry.id, true, slice.summaryBytes))
        if (slice.payloadBytes > 32768) entry = entry.copy(payloadJson = readText(entry.id, false, slice.payloadBytes))
        return entry
    }

    private suspend fun readText(id: Long, fromSummary: Boolean, length: Long): String {
        val bytes = java.io.ByteArrayOutputStream(length.toInt())
        var start = 1L
        while (start <= length) {
            val chunk = readTextChunk(id, fromSummary, start) ?: break
            if (chunk.isEmpty()) break
            bytes.write(chunk)
            start += chunk.size
        }
        return bytes.toString(Charsets.UTF_8.name())
    }
}
