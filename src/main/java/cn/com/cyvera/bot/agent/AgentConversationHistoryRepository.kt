/*
 * Keeps each conversation's thread as AgentConversationEntry rows in the Room database reached
 * through DatabaseHelper.database, and turns them back into UI message maps.
 * replaceStoredThreadMessages deletes removed ids and upserts every UI message by its entry id:
 * tool summary cards become tool_event rows with a projected payload, and every other message is
 * stored whole as JSON. Reading and paging go through top-level functions that are handed this
 * repository, while entryToMessagePayload and normalizeEntriesForDisplay shape rows for the UI.
 * The writing and clearing paths end with refreshConversationMetadata, so the conversation's count
 * and last message follow the rows. Modes are made canonical first, and agent, codex and normal
 * rows are matched together.
 */
package cn.com.cyvera.bot.agent

import android.content.Context
import androidx.room.withTransaction
import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.baselib.database.AgentConversationEntryDao
import cn.com.cyvera.baselib.database.AgentConversationEntrySlice
import cn.com.cyvera.baselib.database.Conversation
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.bot.agent.AgentConversationHistorySupport.toStringAnyMap
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A conversation's thread as stored entries: replacing it from the UI's snapshot, reading it back
 * as UI messages, clearing and copying it, and the conversation's message count and last message.
 */
class AgentConversationHistoryRepository(val context: Context) {
    /**
     * The one Gson instance used to write every entry's payloadJson.
     */
    val gson = Gson()

    /** The history older versions kept, imported on first read. */
    val legacyHistory: LegacyConversationHistory by lazy { LegacyConversationHistory(context) }

    data class PromptSeed(
        val historyMessages: MutableList<AgentHistoryData>,
    )

    /**
     * One page of UI messages; nextOffset is the offset to pass for the following page, and
     * hasMore says whether such a page exists.
     */
    data class MessagePage(
        val nextOffset: Int,
        val messages: ArrayList<AgentHistoryData>,
        val hasMore: Boolean,
    ) : ConversationMessagePageResult

    data class ContextCompactionCandidate(
        val conversation: Conversation,
        val entriesToCompact: List<AgentConversationEntry>,
        val cutoffEntryDbId: Long,
    )

    /**
     * Deletes every entry of the conversation in all candidate modes, drops its context summary
     * and recomputes its metadata, on the IO dispatcher.
     */
    suspend fun clearConversationMessages(
        conversationId: Long,
        conversationMode: String = "agent",
    ) = withContext(Dispatchers.IO) {
        /**
         * For example "coding" becomes "agent", whose candidates are agent, codex and normal, so
         * rows stored under any of the three are deleted.
         */
        val effectiveConversationMode = canonicalConversationMode(conversationMode)
        val database = DatabaseHelper.database ?: error("Database not initialized")
        /**
         * The deletes, the summary clear and the metadata refresh commit or roll back together;
         * the refresh runs inside, so it already counts the emptied thread.
         */
        database.withTransaction {
            for (mode in conversationModeCandidates(effectiveConversationMode)) {
                (DatabaseHelper.database ?: error("Database not initialized"))
                    .agentConversationEntryDao()
                    .deleteByConversation(conversationId, mode)
            }
            (DatabaseHelper.database ?: error("Database not initialized"))
                .conversationDao()
                .clearContextSummary(conversationId)
            // After the deletes countEntries finds nothing here, so the count is stored as 0 and
            // the last message as empty.
            refreshConversationMetadata(conversationId)
        }
    }

    /**
     * Returns how many entries were copied, with 0 for a self-copy or an empty source; rows are
     * read under agent, codex and normal and all written under agent.
     */
    suspend fun copyConversationHistory(
        sourceConversationId: Long,
        targetConversationId: Long,
    ): Int = withContext(Dispatchers.IO) {
        // Copying a conversation into itself would insert a second row for each of its entries.
        if (sourceConversationId == targetConversationId) {
            return@withContext 0
        }
        // Rows of the same entry may exist under several modes; the later distinctBy keeps the
        // first one met.
        val sourceEntries = conversationModeCandidates("agent").flatMap { mode ->
            (DatabaseHelper.database ?: error("Database not initialized"))
                .agentConversationEntryDao()
                .getEntries(sourceConversationId, mode)
        }
        // Stream events are transient; keep one copy of each entry in stored order.
        val entries = sourceEntries
            .filter { it.entryType != "stream_event" }
            .distinctBy { it.entryId }
            .sortedWith(compareBy<AgentConversationEntry> { it.createdAt }.thenBy { it.id })
        // Nothing was copied, so the target's metadata is left as it was.
        if (entries.isEmpty()) {
            return@withContext 0
        }
        val targetMode = canonicalConversationMode("agent")
        // Resetting id to 0 makes insert allocate a new row instead of replacing the source row;
        // entryId, payload and createdAt are kept as they are.
        entries.forEach { entry ->
            (DatabaseHelper.database ?: error("Database not initialized"))
                .agentConversationEntryDao()
                .insert(
                    entry.copy(
                        id = 0L,
                        conversationId = targetConversationId,
                        conversationMode = targetMode,
                    )
                )
        }
        // The target's count and last message now include the copied entries.
        refreshConversationMetadata(targetConversationId)
        entries.size
    }

    /**
     * Deletes removedMessageIds, then upserts one entry per UI message, clears the context summary
     * when a deleted entry may be part of it, and finally refreshes the metadata.
     */
    internal suspend fun replaceStoredThreadMessages(
        conversationId: Long,
        conversationMode: String,
        messages: List<Map<String, Any?>>,
        removedMessageIds: List<String>
    ) {
        // The conversation is read before any change so that its summary cutoff and summary
        // reflect the state before the deletes.
        val database = checkNotNull(DatabaseHelper.database) { "Database not initialized" }
        val conversation = database.conversationDao().getById(conversationId)
        // A mode stored on the conversation wins over the requested one.
        val normalizedMode = resolveConversationMode(conversationId, conversationMode)
        // An empty snapshot with no removals changes nothing and skips the metadata refresh.
        if (messages.isEmpty() && removedMessageIds.isEmpty()) return

        val dao = checkNotNull(DatabaseHelper.database) { "Database not initialized" }
            .agentConversationEntryDao()
        val modeCandidates = conversationModeCandidates(normalizedMode)
        // Null when the conversation has no summary cutoff; every deleting chunk then counts as
        // touching the summary.
        val contextCutoff = conversation?.contextSummaryCutoffEntryDbId
        // Set when a deleted entry may already be folded into the stored context summary.
        var summaryInvalidated = false
        // Ids are sent 200 at a time, so 450 ids make three queries of 200, 200 and 50; the
        // protected check runs before the delete, while the rows still exist.
        removedMessageIds.chunked(200).forEach { chunk ->
            val touchesSummarizedRange = contextCutoff == null || dao.existsProtectedEntryInList(
                conversationId = conversationId,
                modes = modeCandidates,
                entryIds = chunk,
                maxDbId = contextCutoff
            )
            // Deletes across all candidate modes, so a row stored under codex goes even when the
            // thread's mode is agent.
            val deletedCount = dao.deleteByEntryIdList(conversationId, modeCandidates, chunk)
            // A chunk whose ids matched no row leaves the summary alone even if the check said
            // true.
            if (deletedCount > 0 && touchesSummarizedRange) {
                summaryInvalidated = true
            }
        }
        // Messages that are not pending external user messages pass through unchanged.
        val normalizedMessages = messages.map { message ->
            val streamMeta = AgentConversationHistorySupport.toStringAnyMap(message["streamMeta"])
            if (streamMeta["source"]?.toString() == "external_user_message" &&
                AgentConversationHistorySupport.parseBoolean(streamMeta["pendingSnapshotAck"], false)
            ) {
                // Drop the pending acknowledgement markers before persisting.
                val remainingMeta = streamMeta - "pendingSnapshotAck" - "source"
                // Edits go to a copy, so the caller's message map is left untouched.
                val copy = LinkedHashMap(message)
                if (remainingMeta.isEmpty()) {
                    // Nothing else remained in streamMeta, so the key is dropped instead of being
                    // stored as an empty map.
                    copy.remove("streamMeta")
                } else {
                    copy["streamMeta"] = remainingMeta
                }
                copy
            } else {
                message
            }
        }
        // Each prepared item carries the message payload and the createdAt that becomes the
        // entry's creation and update time.
        val nextSnapshot = ConversationSnapshotOrdering.prepareForStorage(normalizedMessages)
        nextSnapshot.forEach { message ->
            val map = message.payload
            // Offloaded messages are neither written nor deleted here; their stored rows stay as
            // they are.
            if (AgentHistoryDisplayProjection.isOffloadedMessage(map)) {
                return@forEach
            }
            // Only a type 2 card whose cardData type is agent_tool_summary and whose canonical
            // tool name is not blank gets a tool payload; every other message gets null.
            val toolPayload = if ((map["type"] as? Number)?.toInt() == 2) {
                val content = AgentConversationHistorySupport.toStringAnyMap(map["content"])
                val cardData = AgentConversationHistorySupport.toStringAnyMap(content["cardData"])
                if (cardData["type"]?.toString()?.trim() == "agent_tool_summary") {
                    val toolName = AgentConversationHistorySupport.canonicalAgentToolName(
                        cardData["toolName"]?.toString()?.trim().orEmpty()
                    )
                    if (toolName.isNotEmpty()) {
                        val streamMeta = AgentConversationHistorySupport.toStringAnyMap(map["streamMeta"])
                        // The first non-blank of cardData, content and streamMeta wins, in that
                        // order.
                        val agentId = AgentConversationHistorySupport.firstNonBlank(
                            cardData["agentId"], content["agentId"], streamMeta["agentId"]
                        )
                        val agentName = AgentConversationHistorySupport.firstNonBlank(
                            cardData["agentName"], content["agentName"], streamMeta["agentName"]
                        )
                        // Text fields are trimmed and default to an empty string, toolType
                        // defaults to builtin, args and argsJson both take argsJson, and a success
                        // value that cannot be parsed falls back to status being success.
                        val projected = linkedMapOf<String, Any?>(
                            "payloadCompacted" to cardData["payloadCompacted"],
                            "toolCallId" to cardData["toolCallId"],
                            "sessionId" to (cardData["sessionId"] ?: streamMeta["sessionId"]),
                            "turnId" to (cardData["turnId"] ?: streamMeta["turnId"]),
                            "taskId" to cardData["taskId"]?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                            "streamMeta" to streamMeta.takeIf { it.isNotEmpty() },
                            "agentId" to agentId,
                            "agentName" to agentName,
                            "uiStyle" to "agent_tool",
                            "cardId" to cardData["cardId"]?.toString()?.trim().orEmpty(),
                            "toolName" to toolName,
                            "displayName" to cardData["displayName"]?.toString()?.trim().orEmpty(),
                            "toolTitle" to cardData["toolTitle"]?.toString()?.trim().orEmpty(),
                            "toolType" to cardData["toolType"]?.toString()?.trim().orEmpty().ifEmpty { "builtin" },
                            "serverName" to cardData["serverName"],
                            "status" to cardData["status"]?.toString()?.trim().orEmpty(),
                            "summary" to cardData["summary"]?.toString()?.trim().orEmpty(),
                            "reasoning_content" to cardData["reasoning_content"]?.toString().orEmpty(),
                            "progress" to cardData["progress"]?.toString()?.trim().orEmpty(),
                            "subagentStatusText" to cardData["subagentStatusText"]?.toString()?.trim().orEmpty(),
                            "subagentEvents" to AgentConversationHistorySupport.toListOfStringAnyMap(cardData["subagentEvents"]),
                            "args" to cardData["argsJson"]?.toString().orEmpty(),
                            "argsJson" to cardData["argsJson"]?.toString().orEmpty(),
                            "resultPreviewJson" to cardData["resultPreviewJson"]?.toString().orEmpty(),
                            "rawResultJson" to cardData["rawResultJson"]?.toString().orEmpty(),
                            "terminalOutput" to cardData["terminalOutput"]?.toString().orEmpty(),
                            "terminalOutputDelta" to cardData["terminalOutputDelta"]?.toString().orEmpty(),
                            "terminalSessionId" to cardData["terminalSessionId"],
                            "terminalStreamState" to cardData["terminalStreamState"]?.toString()?.trim().orEmpty(),
                            "interruptedBy" to cardData["interruptedBy"]?.toString()?.trim().orEmpty(),
                            "interruptionReason" to cardData["interruptionReason"]?.toString()?.trim().orEmpty(),
                            "timedOut" to AgentConversationHistorySupport.parseBoolean(cardData["timedOut"], false),
                            "workspaceId" to cardData["workspaceId"],
                            "artifacts" to AgentConversationHistorySupport.toListOfStringAnyMap(cardData["artifacts"]),
                            "actions" to AgentConversationHistorySupport.toListOfStringAnyMap(cardData["actions"]),
                            "success" to AgentConversationHistorySupport.parseBoolean(
                                cardData["success"],
                                cardData["status"]?.toString()?.trim() == "success"
                            )
                        )
                        // A blank status becomes error when the message has isError true, else
                        // success.
                        val projectedStatus = projected["status"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                            ?: if (map["isError"] == true) "error" else "success"
                        val projectedSummary = projected["summary"]?.toString()?.trim().orEmpty()
                        // Merging into an empty map yields the projected tool payload, completed
                        // with this status and summary.
                        AgentConversationHistorySupport.mergeToolPayload(
                            emptyMap(),
                            projected,
                            projectedStatus,
                            projectedSummary
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
            // Id precedence is the message id, then the tool card's cardId, then a generated id; a
            // generated id matches no stored row, so the message is inserted as a new row.
            var entryId = map["id"]?.toString()?.trim().orEmpty()
            if (entryId.isEmpty()) {
                entryId = toolPayload?.get("cardId")?.toString()?.trim().orEmpty()
            }
            if (entryId.isEmpty()) {
                entryId = "entry_${System.currentTimeMillis()}"
                // A random suffix keeps id-less messages stored in the same millisecond apart.
                entryId += "_${UUID.randomUUID()}"
            }
            val created = message.createdAt
            // Type is chosen in order: tool payload gives tool_event, another type 2 card gives
            // ui_card, user 1 gives user_message, anything else gives assistant_message.
            val entryType = if (toolPayload != null) {
                "tool_event"
            } else if ((map["type"] as? Number)?.toInt() == 2) {
                "ui_card"
            } else if ((map["user"] as? Number)?.toInt() == 1) {
                "user_message"
            } else {
                "assistant_message"
            }
            // The existing row is looked up under the resolved mode only, and its texts are read
            // in full.
            val existing = loadThreadEntryByIdSafe(conversationId, normalizedMode, entryId)
            // Tool events keep their card's status; other messages are error only when isError is
            // exactly true.
            val status = if (toolPayload != null) {
                toolPayload["status"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: if (map["isError"] == true) "error" else "success"
            } else if (map["isError"] == true) {
                "error"
            } else {
                "success"
            }
            // For non-tool messages the summary is the sanitized text, or the card's summary when
            // the text is blank.
            val summary = if (toolPayload != null) {
                toolPayload["summary"]?.toString()?.trim().orEmpty()
            } else {
                val content = toStringAnyMap(map["content"])
                AgentTextSanitizer.sanitizeUtf16(content["text"]?.toString()?.trim().orEmpty())
                    .ifEmpty {
                        AgentTextSanitizer.sanitizeUtf16(
                            toStringAnyMap(content["cardData"])["summary"]?.toString()?.trim().orEmpty()
                        )
                    }
            }
            val payloadJson = if (toolPayload != null) {
                // A compacted payload for an entry that is already stored keeps the stored JSON
                // byte for byte.
                if (toolPayload["payloadCompacted"] == true && existing != null) {
                    existing.payloadJson
                } else {
                    val storedPayload = existing?.let {
                        AgentConversationHistorySupport.readMap(it.payloadJson)
                    } ?: emptyMap()
                    val toStore = if (toolPayload["payloadCompacted"] != true || storedPayload.isEmpty()) {
                        // Keep the identifiers already stored for this entry.
                        val merged = LinkedHashMap<String, Any?>(toolPayload)
                        // A stored non-blank value beats the new one: stored toolCallId a and
                        // incoming b store a, while a blank stored value lets the incoming one
                        // through.
                        listOf(
                            "toolCallId",
                            "sessionId",
                            "turnId",
                            "modelToolCallId",
                            "modelAssistantMessageJson",
                            "modelToolResultMessageJson"
                        ).forEach { key ->
                            storedPayload[key]?.takeIf { !it.toString().isBlank() }?.let { merged[key] = it }
                        }
                        merged
                    } else {
                        storedPayload
                    }
                    gson.toJson(toStore)
                }
            } else {
                // Non-tool messages are stored as their whole UI map, which entryToMessagePayload
                // later returns almost as is.
                gson.toJson(map)
            }
            // Reusing the existing row id replaces that row; id 0 inserts a new one.
            upsertEntry(
                AgentConversationEntry(
                    id = existing?.id ?: 0L,
                    conversationId = conversationId,
                    conversationMode = normalizedMode,
                    entryId = entryId,
                    entryType = entryType,
                    status = status,
                    summary = summary,
                    payloadJson = payloadJson,
                    createdAt = created,
                    updatedAt = created
                )
            )
        }
        // Clearing is skipped when there is no summary to clear.
        if (summaryInvalidated && !conversation?.contextSummary.isNullOrBlank()) {
            checkNotNull(DatabaseHelper.database) { "Database not initialized" }
                .conversationDao()
                .clearContextSummary(conversationId)
        }
        // Runs even when every message was skipped, and stamps the conversation as updated now.
        refreshConversationMetadata(conversationId)
    }

    /** Applies a UI snapshot of the thread on the IO dispatcher (ReplaceThreadMessagesFromUiSnapshotLambda). */
    suspend fun replaceThreadMessagesFromUiSnapshot(
        conversationId: Long,
        conversationMode: String,
        messages: List<Map<String, Any?>>,
        allowHistoryRemoval: Boolean,
        removedMessageIds: List<String>?,
    ) = withContext(
        Dispatchers.IO,
        ReplaceThreadMessagesFromUiSnapshotLambda(this, conversationId, conversationMode, messages, allowHistoryRemoval, removedMessageIds),
    )

    /**
     * Delegates to the top-level function, which receives this repository.
     */
    suspend fun listConversationMessages(conversationId: Long, conversationMode: String, finalizeInterruptedEntries: Boolean) =
        cn.com.cyvera.bot.agent.listConversationMessages(this, conversationId, conversationMode, finalizeInterruptedEntries)

    /**
     * Same delegation, for one page at the given limit and offset.
     */
    suspend fun listConversationMessagesPaged(conversationId: Long, conversationMode: String, limit: Int, offset: Int) =
        cn.com.cyvera.bot.agent.listConversationMessagesPaged(this, conversationId, conversationMode, limit, offset)

    /** The conversation's stored mode when it has one, else requestedMode, made canonical. */
    suspend fun resolveConversationMode(conversationId: Long, requestedMode: String?): String {
        // The block runs on IO, and its result is read as the conversation, or as null when there
        // is none.
        val conversation = withContext(Dispatchers.IO) { AgentDatabaseSuspendBlock(conversationId, 1).invoke(this) as Conversation? }
        // Example: no conversation and requestedMode null gives an empty string, which becomes
        // agent.
        return canonicalConversationMode(conversation?.mode?.takeIf { it.isNotBlank() } ?: requestedMode)
    }

    /** Sets the conversation's message count and last message from its stored entries; it was updated now. */
    suspend fun refreshConversationMetadata(conversationId: Long) {
        // Both the last message and the count come from the entry DAO; a null count is stored as
        // 0.
        val database = DatabaseHelper.database ?: error("Database not initialized")
        val dao = database.agentConversationEntryDao()
        val latest = dao.getLatestHeader(conversationId)
        database.conversationDao().updateMessageState(
            conversationId,
            latest?.summary.orEmpty(),
            dao.countEntries(conversationId) ?: 0,
            System.currentTimeMillis(),
        )
    }

    /** Up to limit entries of one conversation and mode from offset, newest first, texts over 32768 bytes left out. */
    suspend fun loadThreadEntriesDescSafePagedForMode(conversationId: Long, conversationMode: String, limit: Int, offset: Int, dao: AgentConversationEntryDao) =
        dao.getThreadEntriesDescPage(conversationId, conversationMode, 0L, limit, offset)

    /** The slice's entry (of conversationId) to show, its texts read in full. */
    suspend fun loadThreadEntriesDescSafePaged(conversationId: Long, dao: AgentConversationEntryDao, slice: AgentConversationEntrySlice) =
        AgentHistoryDisplayEntry(dao.fullEntry(slice))

    /** The non-stream entry with this entry id, its texts read in full however long they are. */
    suspend fun loadThreadEntryByIdSafe(conversationId: Long, conversationMode: String, entryId: String): AgentConversationEntry? {
        // The lookup returns a trimmed row, and fullEntry then reloads its texts in full.
        val dao = (DatabaseHelper.database ?: error("Database not initialized")).agentConversationEntryDao()
        return dao.getByEntryId(conversationId, conversationMode, entryId)?.let { dao.fullEntry(it) }
    }

    /** Moves the conversation's legacy messages into its entries, once. */
    suspend fun importLegacyHistory(conversationId: Long, conversationMode: String) {
        // An empty legacy history imports nothing and clears nothing.
        val messages = legacyHistory.load(conversationId)
        if (messages.isEmpty()) return
        importLegacyMessages(this, messages, conversationId, conversationMode)
        // The legacy copy is cleared only after the import returns, so a failing import leaves it
        // in place.
        legacyHistory.clear(conversationId, listOf(conversationMode)) {}
    }

    /** A tool call still running when its history is read was interrupted: it shows as such. */
    fun normalizeEntriesForDisplay(entries: List<AgentHistoryDisplayEntry>): List<AgentHistoryDisplayEntry> = entries.map { item ->
        if (item.entry.entryType == "tool_event" && item.entry.status == "running") {
            // Only the displayed copy changes; the stored row still says running.
            item.copy(entry = item.entry.copy(status = "interrupted"))
        } else {
            item
        }
    }

    /**
     * The UI message of a stored entry: its payload, with a tool event turned back into its tool
     * card; null when the payload is empty or not JSON.
     */
    fun entryToMessagePayload(entry: AgentConversationEntry, fullPayloadFile: File?): Map<String, Any?>? {
        // A payload that is empty, or that readMap cannot parse, gives null, so the entry is not
        // shown.
        val payload = AgentConversationHistorySupport.readMap(entry.payloadJson)
        if (payload.isEmpty()) return null
        val message = if (entry.entryType == "tool_event") {
            // The stored status overrides any status in the payload, and isError is true exactly
            // when that status is error.
            linkedMapOf(
                "id" to entry.entryId,
                "type" to 2,
                "user" to 0,
                "content" to mapOf("cardData" to payload + mapOf("type" to "agent_tool_summary", "status" to entry.status)),
                "isError" to (entry.status == "error"),
                "streamMeta" to payload["streamMeta"],
            )
        } else {
            // Non-tool entries return their stored map, copied so it can be edited.
            LinkedHashMap(payload)
        }
        // A non-blank id in the payload wins over the row's entryId.
        if (message["id"]?.toString().isNullOrBlank()) message["id"] = entry.entryId
        // The row's createdAt always overrides any createdAt inside the payload.
        message["createdAt"] = entry.createdAt
        // When a full payload file is given, its absolute path is added for the UI.
        fullPayloadFile?.let { message["fullPayloadPath"] = it.absolutePath }
        return message
    }

    /** Deletes the stream_event rows older versions stored for ACP updates; returns how many went. */
    suspend fun removeLegacyAcpStreamEvents(): Int {
        val database = DatabaseHelper.database ?: throw IllegalStateException(
            "Database not initialized"
        )

        // The affected conversation ids are taken before deleting, because afterwards the rows
        // that name them are gone.
        val conversationIds = database.agentConversationEntryDao().getStreamEventConversationIds()

        // Without any stream_event rows there is nothing to delete or refresh.
        if (conversationIds.isEmpty()) {
            return 0
        }

        val db = DatabaseHelper.database
            ?: throw IllegalStateException("Database not initialized")
        // Deletes the stream_event rows of every conversation in one call and keeps the deleted
        // count.
        val migrated = db.agentConversationEntryDao().deleteStreamEvents()

        // Each affected conversation's count and last message are recomputed without its stream
        // events.
        conversationIds.forEach { conversationId ->
            refreshConversationMetadata(conversationId)
        }
        return migrated
    }

    /**
     * Mode helpers and the upsert shared by this class and its top-level helpers.
     */
    companion object {
        /** Stored modes: blank, acp and coding are agent; others as given, lowercase. */
        fun canonicalConversationMode(mode: String?): String = when (val normalized = mode?.trim()?.lowercase().orEmpty()) {
            "", "acp", "coding" -> "agent"
            else -> normalized
        }

        /** The stored modes an entry of a conversation in this mode may carry, preferred first. */
        fun conversationModeCandidates(mode: String?): List<String> {
            // Example: " Codex " becomes codex and yields agent, codex and normal, while a mode
            // such as chat yields only chat.
            val canonical = canonicalConversationMode(mode)
            return if (canonical in setOf("agent", "codex", "normal")) listOf("agent", "codex", "normal") else listOf(canonical)
        }

        /** Inserts the entry, or replaces the stored row when its id is not 0; returns the row id. */
        suspend fun upsertEntry(entry: AgentConversationEntry): Long =
            (DatabaseHelper.database ?: error("Database not initialized")).agentConversationEntryDao().insert(entry)
    }
}
