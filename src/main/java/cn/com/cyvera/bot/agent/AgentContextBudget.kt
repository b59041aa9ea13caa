/*
 * Estimates chat-history token usage with a character-weighted heuristic and chooses a compaction
 * index that never separates tool calls from their results. It then rebuilds history with a
 * summary message in place of the compacted messages. It also pages stored conversation entries
 * under a row and byte budget, and waits for tool results to be persisted before accepting a
 * compaction cutoff. All functions are stateless: estimate and cutPoint both price messages
 * through messageTokens, and cutPoint returns an index of the form rebuild takes as
 * compactedCount.
 */
package cn.com.cyvera.bot.agent

import android.content.Context

import cn.com.cyvera.baselib.database.AgentConversationEntrySlice
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.util.OmniLog

import com.tencent.mmkv.MMKV

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import kotlin.text.Charsets

internal object AgentContextBudget {
    fun estimate(
        reportedMessageCount: Int = 0,
        extraTokens: Int = 0,
        reportedTokens: Int? = null,
        history: List<ChatCompletionMessage>,
    ): Int {
        // A reported count is trusted only when it covers 1 to history.size leading messages; then
        // only later messages are estimated, e.g. 5000 reported for 3 of 5 messages adds the
        // estimates of the last 2, and extraTokens is ignored.
        val current = if (
            reportedTokens != null &&
            reportedMessageCount in 1..history.size
        ) {
            reportedTokens + history.drop(reportedMessageCount).sumOf(::messageTokens)
        } else {
            history.sumOf(::messageTokens) + extraTokens
        }
        // The sum is Long, so it is clamped into Int range instead of overflowing.
        return current.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    internal suspend fun awaitCompactionToolCutoff(
        persistedToolResultIds: Flow<Set<String>>,
        requiredToolCallIds: List<String>,
        cutoff: Long,
    ): Long {
        // Waits up to 30 seconds for an emitted set containing every required id, then returns
        // cutoff unchanged; on timeout it throws so no incomplete checkpoint is committed, and an
        // empty id list passes on the first emission.
        return withTimeoutOrNull(30_000L) {
            persistedToolResultIds.first { it.containsAll(requiredToolCallIds) }
            cutoff
        } ?: error("工具历史尚未完成保存，未提交不完整的压缩检查点。")
    }

    fun cutPoint(
        keepRecentTokens: Int,
        history: List<ChatCompletionMessage>,
    ): Int? {
        // Leading system messages are never compacted; an all-system history yields an empty scan.
        val prefixCount = history.indexOfFirst { it.role != "system" }
            .let { if (it < 0) history.size else it }
        // Holds tool call ids not yet answered; a boundary counts only while this is empty, and it
        // is checked before the current message adds its own calls.
        val openTools = mutableSetOf<String?>()
        val safeBoundaries = mutableListOf<Int>()
        for (index in prefixCount..history.lastIndex) {
            val message = history[index]
            // Excluding prefixCount itself keeps a cut from compacting nothing.
            if (
                index > prefixCount &&
                openTools.isEmpty() &&
                message.role in setOf("user", "assistant")
            ) {
                safeBoundaries += index
            }
            message.toolCalls.orEmpty().forEach { openTools += it.id }
            if (message.role == "tool") openTools -= message.toolCallId
        }
        // A fully answered trailing tool result allows a boundary at the end, compacting the whole
        // history.
        if (openTools.isEmpty() && history.lastOrNull()?.role == "tool") {
            safeBoundaries += history.size
        }
        var recentTokens = 0L
        // Sums tokens from the end until the tail reaches keepRecentTokens, then cuts at the first
        // safe boundary at or after that index, e.g. three 40-token tail messages with a 100
        // budget trip at the third-from-last; null if no boundary follows.
        for (index in history.lastIndex downTo 0) {
            recentTokens += messageTokens(history[index])
            if (recentTokens >= keepRecentTokens) {
                return safeBoundaries.firstOrNull { it >= index }
            }
        }
        // Used only when the whole history is under budget: prefers the last boundary starting at
        // a user message, else the earliest boundary.
        return safeBoundaries
            .lastOrNull { history.getOrNull(it)?.role == "user" }
            ?: safeBoundaries.firstOrNull()
    }

    fun rebuild(
        compactedCount: Int,
        summary: String,
        history: List<ChatCompletionMessage>,
    ): List<ChatCompletionMessage> {
        // Old summary messages in the system prefix are dropped so only the new summary follows
        // the prefix.
        val prefix = history.takeWhile { it.role == "system" }
        val existing = prefix
            .filterNot(AgentConversationHistorySupport::isContextSummaryMessage)
        // If the latest user message lies inside the compacted range, it is re-added after the
        // summary so the active input is not lost.
        val activeInput = history.indexOfLast { it.role == "user" }
        return buildList {
            addAll(existing)
            add(AgentConversationHistorySupport.buildContextSummaryAssistantMessage(summary))
            if (activeInput in 0 until compactedCount) add(history[activeInput])
            addAll(history.drop(compactedCount))
        }
    }


    suspend fun load(
        requestedLimit: Int,
        offset: Int,
        fetchSlice: suspend (limit: Int, offset: Int) -> List<AgentConversationEntrySlice>,
        toDisplayEntry: suspend (AgentConversationEntrySlice) -> AgentHistoryDisplayEntry,
        maxBytes: Int,
    ): AgentHistoryDisplayPage {
        require(maxBytes > 0)
        // Limit is clamped to 1..100 rows and a negative offset becomes 0.
        val limit = requestedLimit.coerceIn(1, 100)
        val startOffset = offset.coerceAtLeast(0)
        val entries = mutableListOf<AgentHistoryDisplayEntry>()
        var totalBytes = 0L
        while (true) {
            // One extra row reveals whether another page exists.
            val remaining = limit - entries.size + 1
            // Rows are fetched in batches of at most 16.
            val batchSize = minOf(16, remaining)
            val slices = fetchSlice(
                batchSize,
                startOffset + entries.size,
            )
            for (slice in slices) {
                // Holding a further row after reaching the limit proves another page exists.
                if (entries.size == limit) {
                    return AgentHistoryDisplayPage(
                        nextOffset = startOffset + entries.size,
                        entries = entries,
                        hasMore = true,
                    )
                }
                val entry = toDisplayEntry(slice)
                // Each entry costs the UTF-8 size of its payload and summary plus a fixed 2048
                // bytes.
                val nextBytes = totalBytes +
                    entry.entry.payloadJson.orEmpty().toByteArray(Charsets.UTF_8).size.toLong() +
                    entry.entry.summary.orEmpty().toByteArray(Charsets.UTF_8).size.toLong() +
                    2_048L
                // The first entry is always accepted even above maxBytes, so an oversized row
                // still advances the offset.
                if (entries.isNotEmpty() && nextBytes > maxBytes) {
                    return AgentHistoryDisplayPage(
                        nextOffset = startOffset + entries.size,
                        entries = entries,
                        hasMore = true,
                    )
                }
                entries += entry
                totalBytes = nextBytes
            }
            // A short batch means storage has no more rows.
            if (slices.size < batchSize) {
                return AgentHistoryDisplayPage(
                    nextOffset = startOffset + entries.size,
                    entries = entries,
                    hasMore = false,
                )
            }
        }
    }

    fun textTokens(value: String): Long {
        var units = 0L
        // ASCII characters count 1 unit and every other UTF-16 char 6, divided by 4 rounding up:
        // "hello" gives 2, two CJK characters give 3.
        value.forEach { units += if (it.code <= 0x7f) 1L else 6L }
        return (units + 3L) / 4L
    }

    fun messageTokens(message: ChatCompletionMessage): Long {
        // Every message starts at 4 tokens; image parts cost a flat 1200 and unrecognised parts
        // are priced by their JSON text.
        var tokens = 4L
        val content = message.content
        when {
            content == null || content is JsonNull -> Unit
            content is JsonPrimitive -> tokens += textTokens(content.content)
            content is JsonArray -> content.forEach { part ->
                val obj = part as? JsonObject
                tokens += when (obj?.get("type")?.jsonPrimitive?.contentOrNull) {
                    "text" -> textTokens(obj["text"]?.jsonPrimitive?.contentOrNull.orEmpty())
                    "image_url", "image" -> 1_200L
                    else -> textTokens(part.toString())
                }
            }
            else -> tokens += textTokens(content.toString())
        }
        // Reasoning text and each tool call's name plus arguments are also counted.
        tokens += textTokens(message.reasoningContent.orEmpty())
        tokens += message.toolCalls.orEmpty().sumOf {
            textTokens(it.function.name + it.function.arguments)
        }
        return tokens
    }

    /**
     * Tries toolCallId, then modelToolCallId, then decodes the stored result message; blank ids
     * are skipped and a decode failure yields null.
     */
    fun resolveCompactionResultId(
        json: Json,
        result: Map<String, Any?>,
    ): String? = result["toolCallId"]?.toString()?.takeIf(String::isNotBlank)
        ?: result["modelToolCallId"]?.toString()?.takeIf(String::isNotBlank)
        ?: result["modelToolResultMessageJson"]?.toString()?.let { raw ->
            runCatching {
                json.decodeFromString(ChatCompletionMessage.serializer(), raw).toolCallId
            }.getOrNull()
        }

    /**
     * A missing path or a directory returns null; read failures are logged and also return null.
     */
    fun readFileAsDataUrl(file: File, mimeType: String?): String? {
        if (!file.exists() || !file.isFile) return null
        return runCatching {
            AgentImageAttachmentSupport.readImageDataUrl(
                file,
                AgentImageAttachmentSupport.normalizeImageMimeType(
                    mimeType,
                    file.name,
                ),
            )
        }.onFailure {
            OmniLog.w(
                "AgentImageAttachmentSupport",
                "read image file failed: ${file.absolutePath}: ${it.message}",
            )
        }.getOrNull()
    }

}
