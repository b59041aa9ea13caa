package cn.com.cyvera.bot.agent

import android.content.Context
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.OmniOfficialProvider
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The agent's memory in the workspace: the long-term file `.omnibot/memory/MEMORY.md` (one "- "
 * bullet per fact), one short-memory file a day under `.omnibot/memory/short-memories/<date>.md`
 * ("- HH:mm text" lines), the soul setting, a search index with optional embeddings, and the daily
 * rollup that moves what is worth keeping from a day's short memory into long-term memory.
 */
class WorkspaceMemoryService(val context: Context, val workspaceManager: AgentWorkspaceManager) {
    constructor(workspaceManager: AgentWorkspaceManager, @Suppress("UNUSED_PARAMETER") workspace: AgentWorkspaceDescriptor) :
        this(workspaceManager.context, workspaceManager)

    /** The settings store; null when MMKV is unavailable. */
    val mmkv: MMKV? get() = runCatching { MMKV.defaultMMKV() }.getOrNull()

    private val gson = Gson()
    private val indexFile: File get() = File(workspaceManager.memoryDir, "index.json")

    fun ensureInitialized() {
        workspaceManager.ensureRuntimeDirectories()
        AgentPromptSettings.initializeAndCleanupLegacyFiles(context)
    }

    fun readSoul(): String {
        AgentPromptSettings.initializeAndCleanupLegacyFiles(context)
        return mmkv?.decodeString(SOUL_KEY)
            ?: AgentPromptSettings.normalizeContent(defaultSoulSetting.resolve(AppLocaleManager.resolvePromptLocale(context)))
    }

    fun readLongTermMemory(): String {
        ensureInitialized()
        return workspaceManager.longMemoryFile.readText()
    }

    fun writeLongTermMemory(content: String): String {
        ensureInitialized()
        return AgentPromptSettings.normalizeContent(content).also { workspaceManager.longMemoryFile.writeText(it) }
    }

    /** Adds a fact as a bullet at the end of long-term memory; false when an equal bullet is there. */
    fun upsertLongTermMemory(text: String): Boolean {
        val fact = text.trim().removePrefix("- ").trim()
        require(fact.isNotEmpty()) { "记忆内容不能为空" }
        val current = readLongTermMemory()
        if (current.lines().any { it.trim().removePrefix("- ").trim() == fact }) return false
        writeLongTermMemory(current.trimEnd() + "\n- " + fact)
        return true
    }

    fun shortMemoryFile(date: LocalDate): File = File(workspaceManager.shortMemoryDir, "$date.md")

    /** Appends a line to the day's short memory (a quick log keeps its id in a hidden marker). */
    fun appendDailyMemory(
        text: String,
        at: LocalDateTime = LocalDateTime.now(),
        quickLogId: String? = null,
    ): WorkspaceShortMemoryEntry {
        val content = text.trim().replace(Regex("\\s*\\n\\s*"), " ")
        require(content.isNotEmpty()) { "记忆内容不能为空" }
        ensureInitialized()
        val file = shortMemoryFile(at.toLocalDate())
        if (!file.exists()) file.writeText("# ${at.toLocalDate()}\n\n")
        val marker = quickLogId?.let { " <!-- quicklog:$it -->" }.orEmpty()
        file.appendText("- ${at.format(TIME_FORMAT)} $content$marker\n")
        return parseDailyShortMemoryEntries(at.toLocalDate(), file.readText()).last()
    }

    fun readShortMemoryEntries(date: LocalDate): List<WorkspaceShortMemoryEntry> =
        shortMemoryFile(date).takeIf { it.isFile }?.let { parseDailyShortMemoryEntries(date, it.readText()) }.orEmpty()

    /** The entries of the last [days] days that have any, newest day first. */
    fun listShortMemoryEntries(days: Int): List<WorkspaceShortMemoryEntry> {
        val today = WorkspaceMemoryServiceExternalSyntheticLambda13(LocalDate.now())
        return (0 until days.coerceIn(1, 366)).map { today(it) as LocalDate }
            .filter { date -> shortMemoryFile(date).let { it.isFile && WorkspaceMemoryServiceExternalSyntheticLambda13(this, date)(it.readText()) == true } }
            .flatMap { readShortMemoryEntries(it) }
    }

    /** Removes the given entries (by id, within their date's file); returns how many were removed. */
    fun deleteShortMemoryEntries(items: List<WorkspaceShortMemoryEntry>): Int {
        var deleted = 0
        items.groupBy { it.date }.forEach { (day, group) ->
            val date = parseLocalDateFromFileName(day) ?: return@forEach
            val file = shortMemoryFile(date).takeIf { it.isFile } ?: return@forEach
            val ids = group.map { it.id }.toSet()
            val kept = file.readLines().filter { line ->
                val entry = parseDailyShortMemoryEntries(date, line).firstOrNull()
                (entry == null || entry.id !in ids).also { if (!it) deleted++ }
            }
            file.writeText(kept.joinToString("\n", postfix = "\n"))
        }
        return deleted
    }

    /**
     * Rolls up a day: the model picks the day's short memories worth keeping, which are added to
     * long-term memory; the index is rebuilt and the run's time and summary are kept for the UI.
     */
    suspend fun rollupDay(date: LocalDate = LocalDate.now()): String {
        ensureInitialized()
        val entries = readShortMemoryEntries(date)
        val english = AppLocaleManager.isEnglish(context)
        val summary = if (entries.isEmpty()) {
            if (english) "$date: no short-term memory to roll up" else "$date：没有需要整理的短期记忆"
        } else {
            val added = inferRollup(date, entries).count { upsertLongTermMemory(it) }
            if (english) "$date: ${entries.size} short-term memories, $added added to long-term memory"
            else "$date：整理 ${entries.size} 条短期记忆，新增 $added 条长期记忆"
        }
        rebuildIndex()
        mmkv?.encode(ROLLUP_LAST_RUN_KEY, System.currentTimeMillis())
        mmkv?.encode(ROLLUP_LAST_SUMMARY_KEY, summary)
        return summary
    }

    private suspend fun inferRollup(date: LocalDate, entries: List<WorkspaceShortMemoryEntry>): List<String> {
        val prompt = buildString {
            append("Date: $date\nShort-term memories of the day:\n")
            entries.forEach { append("- ").append(it.content).append('\n') }
            append("Keep only the facts worth remembering across sessions (stable preferences, constraints, identity, ")
            append("ongoing tasks). Reply with those facts as a list, one per line starting with \"- \", or NONE.")
        }
        val response = HttpController.postSceneChatCompletion(
            ChatCompletionRequest(
                model = ROLLUP_SCENE,
                messages = listOf(ChatCompletionMessage(role = "user", content = JsonPrimitive(prompt))),
            )
        )
        check(response.success) { response.message ?: "memory rollup failed (${response.code})" }
        return response.content.lines().map { it.trim() }.filter { it.startsWith("- ") }
            .map { it.removePrefix("- ").trim() }.filter { it.isNotEmpty() }.distinct()
    }

    fun getRollupStatusForUi(): WorkspaceMemoryRollupStatus {
        val kv = mmkv
        return WorkspaceMemoryRollupStatus(
            enabled = kv?.decodeBool(ROLLUP_ENABLED_KEY, false) == true,
            lastRunAtMillis = kv?.decodeLong(ROLLUP_LAST_RUN_KEY, 0L)?.takeIf { it > 0L },
            lastRunSummary = kv?.decodeString(ROLLUP_LAST_SUMMARY_KEY),
        )
    }

    /** The embedding model of scene.memory.embedding, as bound by the user, and whether it is switched on. */
    fun resolveEmbeddingConfig(): WorkspaceMemoryEmbeddingConfig {
        val enabled = mmkv?.decodeBool(EMBEDDING_ENABLED_KEY, false) == true
        val binding = SceneModelBindingStore.getBinding(EMBEDDING_SCENE)
        val profile = binding?.let {
            ModelProviderConfigStore.getProfile(it.providerProfileId)
                ?: PlatformAiProvisioner.officialProfileOrNull()?.takeIf { official -> official.id == it.providerProfileId }
        }
        return WorkspaceMemoryEmbeddingConfig(
            enabled = enabled,
            configured = enabled && profile?.isConfigured() == true && !binding.modelId.isBlank(),
            providerProfileId = binding?.providerProfileId,
            providerProfileName = profile?.name,
            modelId = binding?.modelId,
            apiBase = profile?.baseUrl,
            hasApiKey = profile?.apiKey?.isNotBlank() == true,
            usesPlatform = OmniOfficialProvider.isOfficialProfile(profile?.id),
        )
    }

    /** Vectors for the texts from the bound model's OpenAI-compatible /embeddings endpoint. */
    private suspend fun embed(texts: List<String>): List<List<Double>> = withContext(Dispatchers.IO) {
        val binding = requireNotNull(SceneModelBindingStore.getBinding(EMBEDDING_SCENE)) { "embedding model is not bound" }
        val profile = requireNotNull(
            ModelProviderConfigStore.getProfile(binding.providerProfileId)
                ?: PlatformAiProvisioner.officialProfileOrNull()?.takeIf { it.id == binding.providerProfileId }
        ) { "embedding provider is missing" }
        val body = gson.toJson(mapOf("model" to binding.modelId, "input" to texts)).toRequestBody("application/json".toMediaType())
        val request = HttpController.buildOpenAIRequestBuilder(
            profile.baseUrl.trimEnd('/') + "/embeddings", body, profile.apiKey, profile.customHeaders,
        ).build()
        HttpController.sceneCompletionClient.newCall(request).execute().use { response ->
            val text = response.body.string()
            check(response.isSuccessful) { "embedding request failed (${response.code}): ${HttpController.extractAvailabilityMessage(text)}" }
            JsonParser.parseString(text).asJsonObject.getAsJsonArray("data")
                .sortedBy { it.asJsonObject.get("index")?.asInt ?: 0 }
                .map { item -> item.asJsonObject.getAsJsonArray("embedding").map { it.asDouble } }
        }
    }

    /**
     * Indexes every long-term bullet and short-memory line; with embeddings configured each text
     * gets a vector (kept from the last index when the text and model are unchanged).
     */
    suspend fun rebuildIndex(): List<MemoryIndexEntry> {
        ensureInitialized()
        val memoryRoot = workspaceManager.rootDir
        val longPath = workspaceManager.longMemoryFile.relativeTo(memoryRoot).path
        val chunks = workspaceManager.longMemoryFile.readLines().map { it.trim() }.filter { it.startsWith("- ") }
            .map { it.removePrefix("- ").trim() }.filter { it.isNotEmpty() }
            .map { MemoryIndexEntry(stableChunkId(longPath, null, it), "long_term", null, it, slug = it.makeSlug()) } +
            (workspaceManager.shortMemoryDir.listFiles().orEmpty()).mapNotNull { file ->
                parseLocalDateFromFileName(file.nameWithoutExtension)?.let { readShortMemoryEntries(it) }
            }.flatten().map { MemoryIndexEntry(it.id, "short_term", it.date, it.content) }
        val config = resolveEmbeddingConfig()
        val configId = if (config.configured) "${config.providerProfileId}:${config.modelId}" else null
        val previous = loadIndex().associateBy { it.id }
        val missing = chunks.filter { chunk ->
            configId != null && previous[chunk.id]?.let { it.embeddingConfigId == configId && it.text == chunk.text } != true
        }
        val vectors = if (missing.isEmpty()) emptyMap() else runCatching {
            missing.map { it.id }.zip(embed(missing.map { it.text })).toMap()
        }.getOrDefault(emptyMap())
        val index = chunks.map { chunk ->
            val vector = vectors[chunk.id] ?: previous[chunk.id]?.takeIf { configId != null && it.embeddingConfigId == configId }?.embedding
            if (vector == null) chunk else chunk.copy(embedding = vector, embeddingConfigId = configId, embeddingDimensions = vector.size)
        }
        indexFile.writeText(gson.toJson(index))
        return index
    }

    fun loadIndex(): List<MemoryIndexEntry> = runCatching {
        gson.fromJson<List<MemoryIndexEntry>>(indexFile.readText(), WorkspaceMemoryServiceLoadIndexTypeToken().type)
    }.getOrNull().orEmpty()

    /**
     * Finds the memories closest to the query: by embedding when the index has vectors of the
     * configured model, else by the words (characters for CJK) they share with it.
     */
    suspend fun search(query: String, limit: Int = 8): WorkspaceMemorySearchResult {
        val index = rebuildIndex()
        val config = resolveEmbeddingConfig()
        val configId = "${config.providerProfileId}:${config.modelId}"
        val queryVector = if (config.configured && index.any { it.embeddingConfigId == configId }) {
            runCatching { embed(listOf(query)).first() }.getOrNull()
        } else null
        val queryTerms = terms(query)
        val scored = index.mapNotNull { entry ->
            val score = if (queryVector != null && entry.embeddingConfigId == configId &&
                WorkspaceMemoryServiceKt.embeddingsAreCompatible(queryVector, entry.embedding)
            ) {
                cosine(queryVector, entry.embedding)
            } else {
                val entryTerms = terms(entry.text)
                if (queryTerms.isEmpty()) 0.0 else queryTerms.count { it in entryTerms }.toDouble() / queryTerms.size
            }
            entry.takeIf { score > 0.0 }?.let { WorkspaceMemorySearchHit(it.id, it.text, it.source, it.date, score, it.slug) }
        }
        val hits = scored.sortedByDescending { it.score }.take(limit.coerceIn(1, 50))
        return WorkspaceMemorySearchResult(query, queryVector != null, queryVector == null, ArrayList(hits))
    }

    private fun terms(text: String): Set<String> =
        Regex("[\\p{IsHan}]|[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { it.value }.toSet()

    private fun cosine(a: List<Double>, b: List<Double>): Double {
        val dot = a.indices.sumOf { a[it] * b[it] }
        val norm = sqrt(a.sumOf { it * it }) * sqrt(b.sumOf { it * it })
        return if (norm == 0.0) 0.0 else dot / norm
    }

    companion object {
        const val SOUL_KEY = "agent_soul_setting_v1"
        const val CHAT_PROMPT_KEY = "agent_chat_prompt_setting_v1"
        const val EMBEDDING_SCENE = "scene.memory.embedding"
        const val EMBEDDING_ENABLED_KEY = "workspace_memory_embedding_enabled_v1"
        const val ROLLUP_ENABLED_KEY = "workspace_memory_rollup_enabled_v1"
        const val ROLLUP_NEXT_RUN_KEY = "workspace_memory_rollup_next_run_at_v1"
        private const val ROLLUP_LAST_RUN_KEY = "workspace_memory_rollup_last_run_at_v1"
        private const val ROLLUP_LAST_SUMMARY_KEY = "workspace_memory_rollup_last_summary_v1"
        private const val ROLLUP_SCENE = "scene.dispatch.model"
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
        private val QUICK_LOG_MARKER = Regex("\\s*<!--\\s*quicklog:([^\\s>]+)\\s*-->")
        private val ENTRY_LINE = Regex("^- (\\d{2}:\\d{2}) (.+)$")

        /** The "- HH:mm text" lines of a day's short-memory file. */
        @JvmStatic
        fun parseDailyShortMemoryEntries(date: LocalDate, text: String): List<WorkspaceShortMemoryEntry> =
            text.lines().mapNotNull { ENTRY_LINE.matchEntire(it.trim()) }.map { match ->
                val (time, raw) = match.destructured
                val content = stripQuickLogDecorators(raw)
                val timestamp = LocalDateTime.of(date, java.time.LocalTime.parse(time))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                WorkspaceShortMemoryEntry(
                    id = stableChunkId("short-memories/$date.md", time, content),
                    date = date.toString(),
                    time = time,
                    content = content,
                    timestampMillis = timestamp,
                    quickLogId = QUICK_LOG_MARKER.find(raw)?.groupValues?.get(1),
                )
            }

        @JvmStatic
        fun parseLocalDateFromFileName(name: String): LocalDate? = runCatching { LocalDate.parse(name.trim()) }.getOrNull()

        /** 16 hex digits of the SHA-256 of the chunk's path, section and text. */
        @JvmStatic
        fun stableChunkId(path: String, title: String?, text: String): String =
            MessageDigest.getInstance("SHA-256").digest("$path\n${title.orEmpty()}\n$text".toByteArray())
                .take(8).joinToString("") { "%02x".format(it) }

        @JvmStatic
        fun stripQuickLogDecorators(text: String): String = text.replace(QUICK_LOG_MARKER, "").trim()
    }
}
