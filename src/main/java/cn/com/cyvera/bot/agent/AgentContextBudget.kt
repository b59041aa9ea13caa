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
        // The reported count is trusted only when it lies within the history. Then only the
        // messages after it are estimated, and extraTokens is ignored.
        val current = if (
            reportedTokens != null &&
            reportedMessageCount in 1..history.size
        ) {
            reportedTokens + history.drop(reportedMessageCount).sumOf(::messageTokens)
        } else {
            history.sumOf(::messageTokens) + extraTokens
        }
        // Sums are Long, so clamping keeps the result within Int.
        return current.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    internal suspend fun awaitCompactionToolCutoff(
        persistedToolResultIds: Flow<Set<String>>,
        requiredToolCallIds: List<String>,
        cutoff: Long,
    ): Long {
        return withTimeoutOrNull(30_000L) {
            // An empty required list matches the first emitted set.
            persistedToolResultIds.first { it.containsAll(requiredToolCallIds) }
            cutoff
        } ?: error("工具历史尚未完成保存，未提交不完整的压缩检查点。")
    }

    fun cutPoint(
        keepRecentTokens: Int,
        history: List<ChatCompletionMessage>,
    ): Int? {
        val prefixCount = history.indexOfFirst { it.role != "system" }
            .let { if (it < 0) history.size else it }
        val openTools = mutableSetOf<String?>()
        val safeBoundaries = mutableListOf<Int>()
        for (index in prefixCount..history.lastIndex) {
            val message = history[index]
            // A boundary is recorded before this message's own tool calls are added. An assistant
            // that opens tool calls can therefore still start the kept tail, but no cut ever
            // separates a call from its tool result.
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
        // When every tool result is closed, the end of history is also a valid cut, so everything
        // can be compacted.
        if (openTools.isEmpty() && history.lastOrNull()?.role == "tool") {
            safeBoundaries += history.size
        }
        var recentTokens = 0L
        for (index in history.lastIndex downTo 0) {
            recentTokens += messageTokens(history[index])
            if (recentTokens >= keepRecentTokens) {
                // Returning the first safe boundary at or after this index keeps at least
                // keepRecentTokens in the tail, or gives null if no such boundary exists. Example:
                // with estimated tails user(40) and assistant(60) and a limit of 100, the walk
                // stops at the assistant and cuts there.
                return safeBoundaries.firstOrNull { it >= index }
            }
        }
        // The whole history is under the limit, so prefer cutting at the latest user turn.
        return safeBoundaries
            .lastOrNull { history.getOrNull(it)?.role == "user" }
            ?: safeBoundaries.firstOrNull()
    }

    fun rebuild(
        compactedCount: Int,
        summary: String,
        history: List<ChatCompletionMessage>,
    ): List<ChatCompletionMessage> {
        val prefix = history.takeWhile { it.role == "system" }
        val existing = prefix
            .filterNot(AgentConversationHistorySupport::isContextSummaryMessage)
        val activeInput = history.indexOfLast { it.role == "user" }
        return buildList {
            addAll(existing)
            add(AgentConversationHistorySupport.buildContextSummaryAssistantMessage(summary))
            // The latest user message is kept even when it falls inside the compacted range, so
            // the model still sees the active request. compactedCount counts from the start of
            // history, system prefix included.
            if (activeInput in 0 until compactedCount) add(history[activeInput])
            addAll(history.drop(compactedCount))
        }
    }

    @Synchronized
    fun initializeAndCleanupLegacyFiles(context: Context) {
        runCatching {
            val appContext = context.applicationContext
            val kv = runCatching { MMKV.defaultMMKV() }.getOrNull()
            val directories = legacyAgentDirectories(appContext)
            directories.forEach { directory ->
                deleteLegacyFile(File(directory, "config.json"))
            }
            // Legacy files are deleted only when their key ended up stored. A null MMKV keeps them
            // in place.
            val importedSoul = ensureSetting(
                kv,
                "agent_soul_setting_v1",
                directories.map { File(it, "SOUL.md") },
                normalizeContent(
                    defaultSoulSetting.resolve(
                        AppLocaleManager.resolvePromptLocale(appContext),
                    ),
                ),
            )
            val importedChat = ensureSetting(
                kv,
                "agent_chat_prompt_setting_v1",
                directories.map { File(it, "CHAT.md") },
                normalizeContent(
                    defaultChatPromptSetting.resolve(
                        AppLocaleManager.resolvePromptLocale(appContext),
                    ),
                ),
            )
            // This runs after the import so imported text is renamed too. Its error is caught
            // below, which skips the deletions.
            migrateAssistantName(kv, "agent_soul_setting_v1")
            migrateAssistantName(kv, "agent_chat_prompt_setting_v1")
            directories.forEach { directory ->
                if (importedSoul) deleteLegacyFile(File(directory, "SOUL.md"))
                if (importedChat) deleteLegacyFile(File(directory, "CHAT.md"))
                runCatching {
                    if (directory.isDirectory && directory.listFiles().isNullOrEmpty()) {
                        directory.delete()
                    }
                }
            }
        }.onFailure {
            OmniLog.w(
                "AgentPromptSettings",
                "legacy Agent settings migration failed: ${it.message}",
            )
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
        val limit = requestedLimit.coerceIn(1, 100)
        val startOffset = offset.coerceAtLeast(0)
        val entries = mutableListOf<AgentHistoryDisplayEntry>()
        var totalBytes = 0L
        while (true) {
            // One extra row reveals whether another page exists.
            val remaining = limit - entries.size + 1
            // Example with limit 20: the first batch asks for 16. The next asks for 5, and a fifth
            // row returned there only sets hasMore.
            val batchSize = minOf(16, remaining)
            val slices = fetchSlice(
                batchSize,
                startOffset + entries.size,
            )
            for (slice in slices) {
                if (entries.size == limit) {
                    return AgentHistoryDisplayPage(
                        nextOffset = startOffset + entries.size,
                        entries = entries,
                        hasMore = true,
                    )
                }
                val entry = toDisplayEntry(slice)
                val nextBytes = totalBytes +
                    entry.entry.payloadJson.toByteArray(Charsets.UTF_8).size.toLong() +
                    entry.entry.summary.toByteArray(Charsets.UTF_8).size.toLong() +
                    2_048L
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
            // A short batch means the source is exhausted.
            if (slices.size < batchSize) {
                return AgentHistoryDisplayPage(
                    nextOffset = startOffset + entries.size,
                    entries = entries,
                    hasMore = false,
                )
            }
        }
    }

    fun readChatPrompt(context: Context): String {
        // Migration runs on every read. A missing key or unavailable MMKV falls back to the locale
        // default.
        initializeAndCleanupLegacyFiles(context)
        return runCatching {
            MMKV.defaultMMKV().decodeString("agent_chat_prompt_setting_v1")
        }.getOrNull()
            ?: normalizeContent(
            defaultChatPromptSetting.resolve(AppLocaleManager.resolvePromptLocale(context)),
        )
    }

    fun writeSetting(
        context: Context,
        key: String,
        content: String,
    ): String {
        val normalized = normalizeContent(content)
        val kv = requireNotNull(runCatching { MMKV.defaultMMKV() }.getOrNull()) {
            "default MMKV is unavailable"
        }
        // This is stored before migration, so ensureSetting finds the key and deletes the legacy
        // file rather than importing over the new value.
        val saved = kv.encode(key, normalized)
        check(saved) { "failed to persist Agent prompt setting" }
        initializeAndCleanupLegacyFiles(context)
        return normalized
    }

    fun ensureSetting(
        kv: MMKV?,
        key: String,
        sources: List<File>,
        defaultContent: String,
    ): Boolean {
        kv ?: return false
        // An existing key counts as imported, so the legacy files become deletable without being
        // read.
        if (kv.containsKey(key)) return true
        // Directories are tried in order, and the first readable file wins. An unreadable file is
        // logged and skipped.
        sources.firstNotNullOfOrNull { source ->
            source.takeIf { it.isFile }?.runCatching { readText(Charsets.UTF_8) }
                ?.onFailure {
                    OmniLog.w(
                        "AgentPromptSettings",
                        "failed to import ${source.absolutePath}: ${it.message}",
                    )
                }
                ?.getOrNull()
        }?.let { return kv.encode(key, normalizeContent(it)) }
        return kv.encode(key, normalizeContent(defaultContent))
    }

    fun deleteLegacyFile(file: File) {
        if (!file.exists()) return
        file.runCatching {
            // If delete returns false but the file is gone, that is not a failure.
            if (!delete() && file.exists()) {
                error("delete returned false")
            }
        }.onFailure {
            OmniLog.w(
                "AgentPromptSettings",
                "failed to delete ${file.absolutePath}: ${it.message}",
            )
        }
    }

    fun legacyAgentDirectories(context: Context): List<File> = buildList {
        add(File(context.applicationInfo.dataDir, "workspace/.omnibot/agent"))
        add(File(context.filesDir, "workspace/.omnibot/agent"))
        add(File("/storage/emulated/0/workspace/.omnibot/agent"))
    }.distinctBy { it.absolutePath }

    fun normalizeContent(value: String): String {
        val trimmed = value.trimEnd()
        // Example: "abc \n\n" becomes "abc\n", and blank text becomes "".
        return if (trimmed.isEmpty()) "" else "$trimmed\n"
    }

    fun textTokens(value: String): Long {
        var units = 0L
        // ASCII counts 1 unit and any other UTF-16 char counts 6, rounded up at 4 units per token.
        // Example: "hi" is 1 token and "你好" is 3.
        value.forEach { units += if (it.code <= 0x7f) 1L else 6L }
        return (units + 3L) / 4L
    }

    fun messageTokens(message: ChatCompletionMessage): Long {
        // Each message carries a fixed cost of 4. Images count a flat 1200, and unknown parts are
        // counted by their JSON text.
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
        tokens += textTokens(message.reasoningContent.orEmpty())
        tokens += message.toolCalls.orEmpty().sumOf {
            textTokens(it.function.name + it.function.arguments)
        }
        return tokens
    }

    fun migrateAssistantName(kv: MMKV?, key: String) {
        kv ?: return
        val current = kv.decodeString(key) ?: return
        val migrated = current.replace("小万", "Leila")
        if (migrated != current && !kv.encode(key, migrated)) {
            error("failed to update assistant name")
        }
    }

    /**
     * The direct id is preferred, then the model id, then the id inside the serialized tool
     * message. Blank values fall through to the next source.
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

    fun readFileAsDataUrl(file: File, mimeType: String?): String? {
        // This gives null for a missing path or a directory, and also when reading fails.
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
