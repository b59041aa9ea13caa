/*
 * Converts Agent Client Protocol (ACP) model objects into ordered maps and JSON for the app's own
 * payloads, and turns incoming prompt maps back into text plus attachment maps. It also holds
 * provider, notification, cloud-upload, managed-agent and reasoning-display helpers. Most ACP
 * converters go through putAcpMeta and toAcpValue, so any `_meta` JSON becomes plain maps, lists
 * and primitives. readPartialJsonString drives both firstPartialJsonStringField and the streaming
 * branch of reasoningDisplayText, so half-written JSON can be displayed. The Gson config
 * migrations rely on objectOrCreate to attach nested objects on demand. consumeNaNotificationBatch
 * fixes the order of its callbacks: clear, mark read, deliver, mark delivered, and only then
 * advance the cursor.
 */
package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.llm.OmniOfficialProvider
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.SceneModelBindingEntry
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.agent.AgentResult
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.EmbeddedResourceResource
import com.agentclientprotocol.model.PlanEntry
import com.agentclientprotocol.model.SessionConfigOption
import com.agentclientprotocol.model.SessionConfigSelectOptions
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.model.ToolCallContent
import com.agentclientprotocol.model.ToolKind
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.Serializable
import java.math.BigInteger
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeoutException
import kotlin.coroutines.coroutineContext
import com.google.gson.JsonArray as GsonJsonArray
import com.google.gson.JsonNull as GsonJsonNull
import com.google.gson.JsonObject as GsonJsonObject
import com.google.gson.JsonPrimitive as GsonJsonPrimitive

/**
 * Base URL that currentOwnerPrefix passes through NaIdempotentAdmission.officialBaseUrl before
 * hashing it with the local user id.
 */
internal const val NA_CLOUD_BASE_URL: String = "https://na.cloud.example"

/**
 * Prepended to the hex digest in naPersonalOwner, so owner strings made there can be recognised by
 * this prefix.
 */
private const val PERSONAL_OWNER_PREFIX: String = "na-personal:"

@JvmField
val standard = AcpHarnessAdapters.standard

@JvmField
val codex = AcpHarnessAdapters.codex

@JvmField
val claudeCode = AcpHarnessAdapters.claudeCode

@JvmField
val kimiCode = AcpHarnessAdapters.kimiCode

@JvmField
val pi = AcpHarnessAdapters.pi

@JvmField
val openCode = AcpHarnessAdapters.openCode

/**
 * The `when` over option is exhaustive over Select and BooleanOption, so a new option subtype
 * fails to compile here until it is mapped. The id, name, description, category and current value
 * are inserted first and keep that order in the LinkedHashMap.
 */
fun acpConfigOptionPayload(option: SessionConfigOption): LinkedHashMap<String, Any?> {
    val payload = linkedMapOf<String, Any?>(
        "" to option.id.value,
        "name" to option.name,
        "description" to option.description,
        "category" to option.category?.value,
        "currentValue" to when (option) {
            is SessionConfigOption.Select -> option.currentValue
            is SessionConfigOption.BooleanOption -> option.currentValue
        },
    )
    when (option) {
        is SessionConfigOption.Select -> {
            payload["type"] = "select"
            // Grouped options are flattened group by group, so the UI receives one ordered list
            // and the group boundaries are dropped.
            val options = when (val selectOptions = option.options) {
                is SessionConfigSelectOptions.Flat -> selectOptions.options
                is SessionConfigSelectOptions.Grouped -> selectOptions.groups.flatMap { it.options }
            }
            // Each choice becomes a plain map; description is copied even when it is null.
            payload["options"] = options.map {
                mapOf(
                    "value" to it.value,
                    "name" to it.name,
                    "description" to it.description,
                )
            }
        }
        is SessionConfigOption.BooleanOption -> payload["type"] = "boolean"
    }
    return payload
}

/**
 * Each block gets a "type" discriminator. Image and resource_link add their optional fields only
 * when non-null, while text and audio always have a fixed shape. Annotations and the block's own
 * `_meta` are appended after the type-specific fields.
 */
fun acpPayload(block: ContentBlock): LinkedHashMap<String, Any?> {
    val payload: LinkedHashMap<String, Any?> = when (block) {
        is ContentBlock.Text -> linkedMapOf("type" to "text", "text" to block.text)
        is ContentBlock.Image -> linkedMapOf<String, Any?>(
            "type" to "image",
            "data" to block.data,
            "mimeType" to block.mimeType,
        ).apply {
            block.uri?.let { put("uri", it) }
        }
        is ContentBlock.Audio -> linkedMapOf(
            "type" to "audio",
            "data" to block.data,
            "mimeType" to block.mimeType,
        )
        is ContentBlock.ResourceLink -> linkedMapOf<String, Any?>(
            "type" to "resource_link",
            "name" to block.name,
            "uri" to block.uri,
        ).apply {
            block.description?.let { put("description", it) }
            block.mimeType?.let { put("mimeType", it) }
            block.size?.let { put("size", it) }
            block.title?.let { put("title", it) }
        }
        is ContentBlock.Resource -> {
            // Embedded resources keep text and blob variants apart. Each nested map carries its
            // own `_meta`, separate from the block-level `_meta` added later.
            val resource = when (val contents = block.resource) {
                is EmbeddedResourceResource.TextResourceContents -> linkedMapOf<String, Any?>(
                    "text" to contents.text,
                    "uri" to contents.uri,
                ).apply {
                    contents.mimeType?.let { put("mimeType", it) }
                    putAcpMeta(this, contents._meta)
                }
                is EmbeddedResourceResource.BlobResourceContents -> linkedMapOf<String, Any?>(
                    "blob" to contents.blob,
                    "uri" to contents.uri,
                ).apply {
                    contents.mimeType?.let { put("mimeType", it) }
                    putAcpMeta(this, contents._meta)
                }
            }
            linkedMapOf("type" to "resource", "resource" to resource)
        }
    }
    // An annotations object that exists but has every field null still yields an empty
    // "annotations" map.
    block.annotations?.let { annotations ->
        val annotationPayload = LinkedHashMap<String, Any?>()
        // Audience roles are written as their enum constant names lowercased with Locale.ROOT, so
        // the result does not depend on the device locale.
        annotations.audience?.let { audience ->
            annotationPayload["audience"] = audience.map { it.name.lowercase(Locale.ROOT) }
        }
        // Priority is widened to Double so the payload always carries a floating-point number.
        annotations.priority?.let { annotationPayload["priority"] = it.toDouble() }
        annotations.lastModified?.let { annotationPayload["lastModified"] = it }
        putAcpMeta(annotationPayload, annotations._meta)
        payload["annotations"] = annotationPayload
    }
    // Added last, so block-level `_meta` follows annotations in key order.
    putAcpMeta(payload, block._meta)
    return payload
}

/**
 * Nests all pairs under one namespaced key, so the presentation data cannot clash with other
 * `_meta` entries.
 */
fun acpPresentationMeta(vararg pairs: Pair<String, Any?>): JsonObject =
    jsonObjectFromMap(mapOf("cn.com.cyvera.agent" to mapOf(*pairs)))

/**
 * Any value is stringified and trimmed; a missing key or a blank result gives null. For example 3
 * becomes "3" and "  x " becomes "x".
 */
fun agentConfigStringValue(key: String, config: Map<String, Any?>): String? =
    config[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Each counter prefers the value on the success result and falls back to the response. Null is
 * returned only when all six inputs are absent, so callers can skip the usage event. Several keys
 * repeat the same prompt count so that different consumers can each find their own name.
 */
fun agentTurnUsageAcpPayload(success: AgentResult.Success): LinkedHashMap<String, Any?>? {
    val response = success.response
    val latestPromptTokens = success.latestPromptTokens ?: response.latestPromptTokens
    val completionTokens = success.completionTokens ?: response.completionTokens
    val cachedTokens = success.cachedTokens ?: response.cachedTokens
    val cacheCreationTokens = success.cacheCreationTokens ?: response.cacheCreationTokens
    val totalTokens = success.totalTokens ?: response.totalTokens
    val promptTokenThreshold = response.promptTokenThreshold
    if (latestPromptTokens == null && completionTokens == null && cachedTokens == null &&
        cacheCreationTokens == null && totalTokens == null && promptTokenThreshold == null
    ) {
        return null
    }
    val prompt = latestPromptTokens ?: 0
    val completion = completionTokens ?: 0
    // Cache reads are clamped into 0..prompt so the uncached count can never go negative. For
    // example, prompt 1000 with cached 1500 gives cacheRead 1000 and uncachedInputTokens 0.
    val cacheRead = (cachedTokens ?: 0).coerceIn(0, prompt)
    val cacheWrite = (cacheCreationTokens ?: 0).coerceAtLeast(0)
    // A reported total is used as given. Only when it is missing is the total derived, for example
    // prompt 1000 plus completion 200 gives 1200.
    val total = totalTokens ?: (prompt + completion)
    return linkedMapOf(
        "ctx" to prompt,
        "" to prompt,
        "out" to completion,
        "cache" to cacheRead,
        "totalInputTokens" to prompt,
        "uncachedInputTokens" to (prompt - cacheRead).coerceAtLeast(0),
        "cacheReadTokens" to cacheRead,
        "cacheWriteTokens" to cacheWrite,
        "promptTokens" to prompt,
        "completionTokens" to completion,
        "totalTokens" to total,
        "promptTokenThreshold" to promptTokenThreshold,
    )
}

/**
 * Recursively turns Kotlin values into JSON. Map keys go through toString, and iterables and
 * object arrays become JSON arrays. Booleans and numbers stay typed primitives, and any other
 * value, including String, becomes a string primitive from toString.
 */
fun anyToJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to anyToJson(item) })
    is Iterable<*> -> JsonArray(value.map { anyToJson(it) })
    is Array<*> -> JsonArray(value.map { anyToJson(it) })
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

/**
 * Builds a provider TOML document. A "responses" wire API stays responses, and every other value,
 * including the listed chat-completion spellings and unknown ones, becomes chat. A blank line is
 * emitted where an optional catalog or header line is absent, so the section layout stays fixed.
 */
fun buildCodexConfigToml(
    baseUrl: String,
    model: String,
    wireApi: String,
    headers: Map<String, String>,
    authentication: AgentProviderAuthentication,
): String {
    val hostManaged = authentication == AgentProviderAuthentication.HOST_MANAGED
    val normalizedWireApi = when (wireApi.trim().lowercase(Locale.ROOT)) {
        "responses" -> "responses"
        "chat-completions", "chat/completions", "chatcompletions" -> "chat_completions"
        else -> "chat_completions"
    }
    // Host-managed authentication is accepted only with the Responses wire API; otherwise require
    // throws IllegalArgumentException before any TOML is produced.
    require(!hostManaged || normalizedWireApi == "responses") {
        "Host-managed Codex Provider requires Responses."
    }
    val codexWireApi = if (normalizedWireApi == "responses") "responses" else "chat"
    // The catalog path is a fixed non-empty constant, so the model_catalog_json line is always
    // written.
    val modelCatalog = "/root/.codex/provider-model-catalog.json".trim()
        .takeIf { it.isNotEmpty() }
        ?.let { "model_catalog_json = " + tomlString(it) }
    val lines = mutableListOf(
        "model_provider = \"cyvera\"",
        "model = " + tomlString(model.trim()),
        "disable_response_storage = true",
        modelCatalog ?: "",
        "",
        "[model_providers.cyvera]",
        "name = \"cyvera\"",
        "base_url = " + tomlString(baseUrl.trim()),
        "wire_api = \"$codexWireApi\"",
        "requires_openai_auth = " + !hostManaged,
    )
    if (hostManaged) {
        lines.add("env_key = \"OPENAI_API_KEY\"")
        lines.add("supports_websockets = false")
    }
    // Headers become a single TOML inline table in map iteration order, with every name and value
    // passed through tomlString. An empty map writes an empty line instead.
    val headerLine = headers.takeIf { it.isNotEmpty() }?.let { nonEmpty ->
        "env_http_headers = { " +
            nonEmpty.entries.joinToString(", ") { (name, value) -> tomlString(name) + " = " + tomlString(value) } +
            " }"
    }
    lines.add(headerLine ?: "")
    // Lines are newline-joined with a trailing newline, so the file ends cleanly.
    return lines.joinToString("\n", postfix = "\n")
}

/**
 * Returns null unless both trimmed strings fully match the version pattern. Groups 1 to 3 are
 * compared as BigInteger, so long numeric components cannot overflow. Group 4 holds the
 * pre-release tag.
 */
fun compareAgentVersions(left: String, right: String): Int? {
    val pattern = Regex("")
    val leftMatch = pattern.matchEntire(left.trim()) ?: return null
    val rightMatch = pattern.matchEntire(right.trim()) ?: return null
    for (index in 1 until 4) {
        val comparison = BigInteger(leftMatch.groupValues[index]).compareTo(BigInteger(rightMatch.groupValues[index]))
        if (comparison != 0) return comparison
    }
    val leftPre = leftMatch.groupValues[4]
    val rightPre = rightMatch.groupValues[4]
    if (leftPre == rightPre) return 0
    // A release sorts after any pre-release of the same version.
    if (leftPre.isEmpty()) return 1
    if (rightPre.isEmpty()) return -1
    // Pre-release parts are compared pairwise. Numeric parts compare by value, so "2" sorts before
    // "10" even though a string compare would say otherwise. A numeric part sorts before a
    // non-numeric one, and two non-numeric parts compare lexically.
    val leftParts = leftPre.split(*charArrayOf())
    val rightParts = rightPre.split(*charArrayOf())
    for (index in 0 until minOf(leftParts.size, rightParts.size)) {
        val leftNumber = leftParts[index].toBigIntegerOrNull()
        val rightNumber = rightParts[index].toBigIntegerOrNull()
        val comparison = when {
            leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
            leftNumber != null -> -1
            rightNumber != null -> 1
            else -> leftParts[index].compareTo(rightParts[index])
        }
        if (comparison != 0) return comparison
    }
    // When every shared part is equal, the tag with more parts sorts later.
    return leftParts.size.compareTo(rightParts.size)
}

/**
 * Makes a request config stateless. Stored-response fields are removed from both settings and
 * body, then body.store is forced to false, creating body when absent. Gson's getAsJsonObject
 * casts, so a non-object value under settings or body throws.
 */
fun statelessRequest(config: GsonJsonObject) {
    for (key in listOf("settings", "body")) {
        config.getAsJsonObject(key)?.apply {
            remove("store")
            remove("previousResponseId")
            remove("previous_response_id")
        }
    }
    objectOrCreate(config, "body").addProperty("store", false)
}

/**
 * Returns false without advancing the cursor when canContinue fails, so the same batch is fetched
 * again. Notifications already delivered are then skipped through deliveredIds. clearAll runs
 * before the read marks, and every delivery is followed by markDelivered only after deliver
 * returns. A throwing deliver leaves that id undelivered and the cursor where it was.
 */
suspend fun consumeNaNotificationBatch(
    batch: NaNotificationBatch,
    deliveredIds: Set<String>,
    canContinue: () -> Boolean,
    ensureActive: () -> Unit,
    clearAll: () -> Unit,
    markRead: (String) -> Unit,
    deliver: suspend (NaDeliveredNotification) -> Unit,
    markDelivered: (String) -> Unit,
    advanceCursor: (Long) -> Unit,
): Boolean {
    ensureActive()
    if (!canContinue()) return false
    if (batch.clearAll) clearAll()
    for (id in batch.readIds) {
        ensureActive()
        markRead(id)
    }
    for (notification in batch.notifications) {
        ensureActive()
        // Already-delivered ids are skipped before the canContinue check, so replaying a batch
        // does not deliver twice.
        if (notification.id in deliveredIds) continue
        if (!canContinue()) return false
        deliver(notification)
        ensureActive()
        markDelivered(notification.id)
    }
    ensureActive()
    // The cursor moves only after the whole batch has been handled, which keeps partially consumed
    // batches retryable.
    advanceCursor(batch.nextCursor)
    return true
}

/**
 * Needles are tried in argument order and the first hit returns true. Matching is case-sensitive,
 * so callers lowercase the text first.
 */
fun containsAny(text: String, vararg needles: String): Boolean {
    for (needle in needles) {
        // Short needles are matched as whole tokens to avoid accidental substring hits.
        val found = if (needle.length <= 3) {
            Regex("" + Regex.escape(needle) + "").containsMatchIn(text)
        } else {
            text.contains(needle)
        }
        if (found) return true
    }
    return false
}

/**
 * Any exception inside, including an unconfigured account, yields null. The local user id is read
 * while holding repository.sessionLock so the read does not interleave with other token-store
 * access under that lock.
 */
fun currentOwnerPrefix(context: Context): String? = runCatching {
    context.getSharedPreferences("na_cloud_connection", Context.MODE_PRIVATE)
    if (!OmniAccount.isConfigured()) return@runCatching null
    val repository = OmniAccount.repository()
    val localUserId = synchronized(repository.sessionLock) {
        repository.tokenStore.read()?.localUserId
    } ?: return@runCatching null
    val baseUrl = NaIdempotentAdmission.officialBaseUrl(NA_CLOUD_BASE_URL)
    // Hashes base URL, newline and local user id with SHA-256, then keeps only the first 8 bytes
    // as 16 lowercase hex characters followed by a colon.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(baseUrl.plus("\n".plus(localUserId)).toByteArray(Charsets.UTF_8))
    "" + digest.take(8).joinToString("") { "%02x".format(it) } + ":"
}.getOrNull()

/**
 * With no thread id or no explicit conversation id there is nothing to check, so it returns true.
 * Otherwise the current id must equal the explicit one, or be null while allowMissingCurrent is
 * set. Example: thread "t", explicit 5, current null and allowMissingCurrent false give false.
 */
fun explicitThreadMatchesConversation(
    threadId: String?,
    explicitConversationId: Long?,
    currentConversationId: Long?,
    allowMissingCurrent: Boolean,
): Boolean {
    if (threadId.isNullOrBlank() || explicitConversationId == null) return true
    return currentConversationId == explicitConversationId ||
        (currentConversationId == null && allowMissingCurrent)
}

/**
 * Keys are tried in order. For each, the first occurrence of the quoted key anywhere in the text
 * is used, even inside a nested object. A key whose value does not start with a quote is skipped
 * in favour of the next key. An unterminated value still returns its decoded prefix, for example
 * `{"a": "he` with key a gives "he".
 */
fun firstPartialJsonStringField(json: String, vararg keys: String): String? {
    for (key in keys) {
        val keyIndex = json.indexOf("\"" + key + "\"")
        if (keyIndex < 0) continue
        // keyIndex plus key length plus 2 points just past the key's closing quote, so the search
        // finds the colon that follows it.
        var index = json.indexOf(':', keyIndex + key.length + 2)
        if (index < 0) continue
        do {
            index++
        } while (index < json.length && json[index].isWhitespace())
        if (index < json.length && json[index] == '"') {
            return readPartialJsonString(json, index).first
        }
    }
    return null
}

/**
 * The profile lookup happens first, but true needs all five conditions: an entry, non-blank
 * profile and model ids, a stored profile and a non-blank base URL.
 */
fun hasUsableSharedProviderBinding(entry: SceneModelBindingEntry?): Boolean {
    val profile = entry?.providerProfileId?.let { ModelProviderConfigStore.getProfile(it) }
    return entry != null &&
        !entry.providerProfileId.isNullOrBlank() &&
        !entry.modelId.isNullOrBlank() &&
        profile != null &&
        !profile.baseUrl.isBlank()
}

/**
 * True only for the eight listed update types, which belong to a single prompt turn. Every other
 * SessionUpdate subtype returns false.
 */
fun isTurnScoped(update: SessionUpdate): Boolean =
    update is SessionUpdate.AgentMessageChunk ||
        update is SessionUpdate.AgentThoughtChunk ||
        update is SessionUpdate.ToolCall ||
        update is SessionUpdate.ToolCallUpdate ||
        update is SessionUpdate.PlanUpdate ||
        update is SessionUpdate.PlanUpdateV2 ||
        update is SessionUpdate.PlanRemoved ||
        update is SessionUpdate.UserMessageChunk

/**
 * With no report the status is "unchecked" and installed is null. A removed agent is "missing"
 * with installed false. A report that did not remove it is "offline" with installed true. Any
 * report error is copied either way.
 */
fun managedAgentHealthAfterUninstall(
    report: ManagedAgentUninstallReport?,
    checkedAt: Long = System.currentTimeMillis(),
): AcpAgentHealth = AcpAgentHealth(
    status = when {
        report == null -> "unchecked"
        report.removed -> "missing"
        else -> "offline"
    },
    installed = report?.let { !it.removed },
    error = report?.error,
    checkedAt = checkedAt,
)

/**
 * Prepends the npm global bin to PATH and runs the script with node -e. Script and strategy id are
 * wrapped in single quotes, and each embedded quote becomes `'\''`, so it's turns into 'it'\''s'.
 * The "--" passes what follows to the script as arguments, and " --probe" is appended only when
 * probe is set.
 */
fun managedAgentUninstallCommand(
    script: String,
    strategy: ManagedAgentUninstallStrategy,
    probe: Boolean,
): String =
    "export PATH=/root/.npm-global/bin:\$PATH\nnode -e " +
        "'" + script.replace("'", "'\\''") + "'" +
        " -- " +
        "'" + strategy.id.replace("'", "'\\''") + "'" +
        (if (probe) " --probe" else "")

/**
 * Returns the nested "conversation" map, or an empty map when it is missing or not a map.
 */
fun map(map: Map<*, *>): Map<*, *> =
    map["conversation"] as? Map<*, *> ?: emptyMap<Any?, Any?>()

/**
 * Keys are kept and each value goes through anyToJson, so nested maps and lists become nested
 * JSON.
 */
fun mapToJsonObject(map: Map<String, Any?>): JsonObject =
    JsonObject(map.mapValues { anyToJson(it.value) })

/**
 * Moves flat cache_read and cache_write into a nested cache object as read and write. Gson's
 * remove returns null for absent keys, so the cache object is created only when one of them
 * existed.
 */
fun migrateCache(model: GsonJsonObject) {
    model.remove("cache_read")?.let { objectOrCreate(model, "cache").add("read", it) }
    model.remove("cache_write")?.let { objectOrCreate(model, "cache").add("write", it) }
}

/**
 * Spreads a legacy "options" object over headers, body and settings, overwriting keys those
 * already hold. Example: options {topP: 0.9, foo: 1} gives body.top_p 0.9 and settings.foo 1.
 */
fun migrateRequestOptions(config: GsonJsonObject) {
    // The options key is removed before the type check, so a non-object options value is dropped
    // and the method returns.
    val options = config.remove("options") as? GsonJsonObject ?: return
    (options.remove("headers") as? GsonJsonObject)?.entrySet()?.forEach { (key, value) ->
        objectOrCreate(config, "headers").add(key, value)
    }
    (options.remove("body") as? GsonJsonObject)?.entrySet()?.forEach { (key, value) ->
        objectOrCreate(config, "body").add(key, value)
    }
    // Known request options move into the request body under their wire names.
    mapOf(
        "store" to "store",
        "previousResponseId" to "previous_response_id",
        "previous_response_id" to "previous_response_id",
        "temperature" to "temperature",
        "topP" to "top_p",
    ).forEach { (from, to) ->
        options.remove(from)?.let { objectOrCreate(config, "body").add(to, it) }
    }
    // Whatever was not consumed above, including unknown keys, is copied into settings.
    for ((key, value) in options.entrySet()) {
        objectOrCreate(config, "settings").add(key, value)
    }
}

/**
 * Uses the dispatch scene binding. Returns null when there is no binding, no resolvable profile, a
 * blank base URL or a blank provider or model id, and also when anything throws. The result is the
 * trimmed model id.
 */
fun modelId(): String? = runCatching {
    val binding = SceneModelBindingStore.getBinding("scene.dispatch.model") ?: return@runCatching null
    val profile = resolveAgentProviderProfile(
        binding.providerProfileId,
        ModelProviderConfigStore.getProfile(binding.providerProfileId),
        PlatformAiProvisioner.officialProfileOrNull(),
    )
    if (profile == null || profile.baseUrl.isBlank()) return@runCatching null
    val providerProfileId = binding.providerProfileId?.trim().orEmpty()
    val modelId = binding.modelId?.trim().orEmpty()
    modelId.takeIf { providerProfileId.isNotEmpty() && it.isNotEmpty() }
}.getOrNull()

/**
 * A recognised "code" in a map body returns its own fixed message first. Only when no code matches
 * is the HTTP status used, with 401 handled separately and any other status folded into the
 * message.
 */
fun naCloudPublicError(status: Int, body: Any?): String {
    when ((body as? Map<*, *>)?.get("code")?.toString()) {
        "cloud_workspace_required" ->
            return "\u4e91\u7aef\u7a7a\u95f4\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
        "account_authorization_unavailable" ->
            return "\u8d26\u53f7\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
        "cloud_capacity_exhausted" -> return ""
        "cloud_runtime_unavailable" ->
            return "\u4e91\u7aef\u7a7a\u95f4\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
        "cloud_entitlement_expired" -> return ""
        "cloud_entitlement_required" -> return ""
    }
    if (status == 401) return ""
    return "" + status + ""
}

fun naNotificationCursor(value: Any?): Long {
    // Cursors must be non-negative integers that survive a round trip through a JSON double.
    if (value is Number &&
        value.toDouble().isFinite() &&
        value.toDouble() >= 0.0 &&
        value.toDouble() <= 9.007199254740991E15 &&
        value.toDouble() == value.toLong().toDouble()
    ) {
        // Passes values such as 12 or 12.0, which give 12. Values such as 12.5 fail because toLong
        // gives 12, which differs from 12.5; negatives, NaN and non-numbers also throw
        // IllegalArgumentException.
        return value.toLong()
    }
    throw IllegalArgumentException("")
}

suspend fun naNotificationFeedRequest(
    connection: NaCloudConnection,
    client: OkHttpClient,
    after: Long,
    waitMs: Int,
    isCurrent: () -> Boolean,
) = run {
    // Rejects a negative cursor or a wait outside 0..25000 ms before building the request; the
    // page size is fixed at 100.
    require(after >= 0L && waitMs >= 0 && waitMs <= 25000)
    val request = Request.Builder()
        .url(connection.apiBaseUrl + "/api/notifications/feed?after=" + after + "&limit=100&waitMs=" + waitMs)
        .header("Accept", "application/json")
        .tag(NaHttpRequestGuard::class.java, NaHttpRequestGuard(isCurrent))
        .build()
    // The NaHttpRequestGuard tag carries isCurrent with the request, and the response body is
    // parsed by naNotificationBatch with the same cursor and check.
    connection.execute(client, request, true) { body -> naNotificationBatch(body, after, isCurrent) }
}

fun naNotificationIdentifier(value: Any?): String {
    // Only strings matching the identifier pattern pass; anything else, including non-strings,
    // throws IllegalArgumentException.
    if (value is String && Regex("").matches(value)) return value
    throw IllegalArgumentException("")
}

/**
 * The SHA-256 input is "baseUrl:accountId:conversationId", and all 32 bytes become 64 lowercase
 * hex characters after the prefix. The same triple always yields the same owner, which
 * requireNaPersonalOwner can compare against.
 */
fun naPersonalOwner(accountId: Long, baseUrl: String, conversationId: Long): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$baseUrl:$accountId:$conversationId".toByteArray(Charsets.UTF_8))
    return PERSONAL_OWNER_PREFIX + digest.joinToString("") { "%02x".format(it) }
}

suspend fun naUploadAttachment(
    connection: NaCloudConnection,
    client: OkHttpClient,
    path: String,
    file: File,
    ensureActive: () -> Unit,
    query: Map<String, String>,
) {
    // The upload id is the first 36 characters after the "attachment-" prefix.
    val uploadId = path.removePrefix("attachment-").take(36)
    // With no query the file is PUT to the content endpoint addressed by path. Otherwise it goes
    // to the upload endpoint for that id, with the query parameters plus a name. Example:
    // "attachment-<id>-photo.jpg" gives the name "photo.jpg".
    val url = if (query.isEmpty()) {
        (connection.apiBaseUrl + "/api/files/content").toHttpUrl().newBuilder()
            .addQueryParameter("path", path)
            .build()
    } else {
        (connection.apiBaseUrl + "/api/files/uploads/" + uploadId).toHttpUrl().newBuilder()
            .apply {
                for ((key, value) in query) {
                    addQueryParameter(key, value)
                }
                addQueryParameter("name", path.removePrefix("attachment-$uploadId-"))
            }
            .build()
    }
    // Streams the file instead of loading it into memory. The length comes from File.length, and
    // no content type is sent.
    val body = object : RequestBody() {
        override fun contentType(): MediaType? = null

        override fun contentLength(): Long = file.length()

        override fun writeTo(sink: BufferedSink) {
            // Checked at the start of every write, so a cancelled upload stops before any bytes
            // are streamed, including when OkHttp writes the body again.
            ensureActive()
            file.source().use { sink.writeAll(it) }
        }
    }
    val request = Request.Builder()
        .url(url)
        .method("PUT", body)
        .build()
    // The response body is ignored; only success or failure of execute matters.
    connection.execute(client, request, true) { }
    ensureActive()
}

/**
 * Returns the same request object when there is no "input". Otherwise input must be a non-empty
 * list of map blocks. Text blocks are joined with newlines into "text", other blocks become
 * "attachments", and every other key is copied. Malformed blocks throw IllegalArgumentException.
 */
fun normalize(request: Map<String, Any?>): Map<String, Any?> {
    val input = request["input"] ?: return request
    val blocks = input as? List<*>
        ?: throw IllegalArgumentException("ACP prompt input must be a content-block list")
    require(blocks.isNotEmpty()) { "ACP prompt input is empty" }
    val texts = ArrayList<String>()
    val attachments = ArrayList<Map<String, Any?>>()
    for (entry in blocks) {
        val block = entry as? Map<*, *>
            ?: throw IllegalArgumentException("ACP prompt contains a malformed content block")
        // The type is trimmed and lowercased, so "Text" and " text " are handled like "text".
        val type = block["type"]?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        when (type) {
            "resource" -> {
                val resource = block["resource"] as? Map<*, *>
                    ?: throw IllegalArgumentException("ACP resource block is malformed")
                val mimeType = resource["mimeType"]?.toString()?.trim().orEmpty()
                    .ifEmpty { "application/octet-stream" }
                val uri = resource["uri"]?.toString()?.trim().orEmpty()
                val text = resource["text"]?.toString()
                // Non-blank text wins over blob and uri. A blob becomes a base64 data URL, and a
                // uri alone becomes a path attachment named after the uri, or "resource" when the
                // uri is empty.
                if (!text.isNullOrBlank()) {
                    texts.add(text)
                } else {
                    val blob = resource["blob"]?.toString()?.trim().orEmpty()
                    if (blob.isNotEmpty()) {
                        attachments.add(
                            buildMap {
                                put("name", uri.ifEmpty { "resource" })
                                put("fileName", uri.ifEmpty { "resource" })
                                put("mimeType", mimeType)
                                put("isImage", mimeType.startsWith("image/", ignoreCase = true))
                                put("sendToModel", false)
                                put("dataUrl", "data:$mimeType;base64,$blob")
                                if (uri.isNotEmpty()) put("path", uri)
                            },
                        )
                    } else if (uri.isNotEmpty()) {
                        attachments.add(
                            buildMap {
                                put("name", uri)
                                put("fileName", uri)
                                put("mimeType", mimeType)
                                put("isImage", mimeType.startsWith("image/", ignoreCase = true))
                                put("sendToModel", false)
                                put("path", uri)
                            },
                        )
                    } else {
                        throw IllegalArgumentException("ACP resource has no text, blob, or uri")
                    }
                }
            }
            "text" -> {
                // Unlike a resource's text, a blank text block is an error rather than falling
                // through.
                val text = block["text"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: throw IllegalArgumentException("ACP text content block is empty")
                texts.add(text)
            }
            "image", "audio" -> {
                val mimeType = block["mimeType"]?.toString()?.trim().orEmpty()
                    .ifEmpty { if (type == "image") "image/*" else "audio/*" }
                val data = block["data"]?.toString()?.trim().orEmpty()
                val uri = block["uri"]?.toString()?.trim().orEmpty()
                require(data.isNotEmpty() || uri.isNotEmpty()) {
                    "" + type + " content block has no data or uri"
                }
                attachments.add(
                    buildMap {
                        put("name", if (type == "image") "image" else "audio")
                        put("fileName", if (type == "image") "image" else "audio")
                        put("mimeType", mimeType)
                        put("isImage", type == "image")
                        put("isAudio", type == "audio")
                        put("sendToModel", false)
                        if (data.isNotEmpty()) {
                            // Data already starting with "data:" is kept as it is; otherwise it is
                            // wrapped, so "AAA" with image/png becomes
                            // "data:image/png;base64,AAA".
                            put(
                                "dataUrl",
                                if (data.startsWith("data:", ignoreCase = true)) data else "data:$mimeType;base64,$data",
                            )
                        }
                        if (uri.isNotEmpty()) put("path", uri)
                    },
                )
            }
            "resource_link" -> {
                val uri = block["uri"]?.toString()?.trim().orEmpty()
                require(uri.isNotEmpty()) { "ACP resource_link has no uri" }
                val mimeType = block["mimeType"]?.toString()?.trim().orEmpty()
                    .ifEmpty { "application/octet-stream" }
                val isImage = mimeType.startsWith("image/", ignoreCase = true)
                attachments.add(
                    buildMap {
                        put("name", block["name"]?.toString().orEmpty().ifEmpty { "attachment" })
                        put("fileName", block["name"]?.toString().orEmpty().ifEmpty { "attachment" })
                        put("mimeType", mimeType)
                        put("isImage", isImage)
                        put("sendToModel", false)
                        put("path", uri)
                        // The size is copied as it was received, without type conversion.
                        block["size"]?.let { put("size", it) }
                    },
                )
            }
            else -> throw IllegalArgumentException(
                "Unsupported ACP prompt content block type: " + type.ifEmpty { "<missing>" },
            )
        }
    }
    require(texts.isNotEmpty() || attachments.isNotEmpty()) { "ACP prompt contains no usable content" }
    val normalized = LinkedHashMap(request)
    // Texts are joined with a single newline in block order, and "text" or "attachments" is set
    // only when non-empty, so a request keeps any earlier value of either key.
    if (texts.isNotEmpty()) normalized["text"] = texts.joinToString("\n")
    if (attachments.isNotEmpty()) normalized["attachments"] = attachments
    return normalized
}

/**
 * Only the two scheme values compared here keep https, and every other scheme is rewritten to
 * http. Passing path both as default and explicit path means the given path always replaces the
 * URL's own path.
 */
fun normalizeCodexBridgeHttpUrl(url: String, path: String): String {
    val parsed = parseBridgeUri(url)
    val scheme = parsed.scheme.lowercase(Locale.ROOT)
    return rebuildBridgeUri(parsed, if (scheme != "https" && scheme != "") "http" else "https", path, path)
}

/**
 * Returns the existing child object, or attaches a new empty one and returns it. A non-object
 * value under key makes Gson's cast throw.
 */
fun objectOrCreate(parent: GsonJsonObject, key: String): GsonJsonObject =
    parent.getAsJsonObject(key) ?: GsonJsonObject().also { parent.add(key, it) }

fun officialRuntime(profile: AcpAgentProfile): AcpOfficialRuntime? = profile.officialRuntime

fun openCodePackage(spec: String): String =
    if (!spec.startsWith("@opencode/ai/") && !spec.startsWith("")) "" + spec else spec

/**
 * A trimmed line starting with the legacy marker takes priority. Its version is returned only if
 * compareAgentVersions accepts it, which calling it with the same string twice checks. Otherwise
 * group 1 of the first pattern match anywhere in the output is returned.
 */
fun parseAgentVersion(output: String?): String? {
    if (output == null) return null
    val legacyPi = output.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("") }
    if (legacyPi != null) {
        val version = Regex("").matchEntire(legacyPi)?.groupValues?.get(1) ?: return null
        val normalized = version.removePrefix("")
        return normalized.takeIf { compareAgentVersions(it, it) != null }
    }
    return Regex("").find(output)?.groupValues?.get(1)
}

fun parseBridgeUri(raw: String): ParsedBridgeUri {
    val trimmed = raw.trim()
    require(trimmed.isNotEmpty()) { "Codex bridge URL is empty." }
    // Input without "://" gets a fixed prefix so java.net.URI can find a scheme and host.
    val uri = URI(if (!trimmed.contains("://")) "" + trimmed else trimmed)
    val scheme = requireNotNull(uri.scheme) { "Codex bridge URL is missing a scheme." }.lowercase(Locale.ROOT)
    require(scheme in setOf("", "", "", "")) { "Codex bridge URL must use ws, wss, http, or https." }
    val host = requireNotNull(uri.host) { "Codex bridge URL is missing a host." }
    // URI.port is -1 when absent, and the raw path and query keep their percent-encoding;
    // rebuildBridgeUri depends on both.
    return ParsedBridgeUri(scheme, host, uri.port, uri.rawPath ?: "", uri.rawQuery)
}

fun parseManagedAgentUninstallReport(output: String): ManagedAgentUninstallReport {
    // Exactly one marker line is accepted; none or several make singleOrNull return null and the
    // call fail with IllegalStateException.
    val reportLine = output.lineSequence()
        .filter { it.startsWith("__OMNI_AGENT_UNINSTALL__") }
        .singleOrNull()
        ?: error("Managed uninstall did not report its final disk state.")
    // The text after the marker must be a JSON object, or asJsonObject throws.
    val report = JsonParser.parseString(reportLine.removePrefix("__OMNI_AGENT_UNINSTALL__")).asJsonObject
    val commands = report.get("externalCommands")
    require(commands != null && commands is GsonJsonArray) { "Invalid managed uninstall command inventory." }
    val errorElement = report.get("error")?.takeUnless { it is GsonJsonNull }
    require(errorElement == null || (errorElement is GsonJsonPrimitive && errorElement.asJsonPrimitive.isString)) {
        "Invalid managed uninstall error."
    }
    val removed = requireUninstallBoolean(report, "")
    val managedFilesRemain = requireUninstallBoolean(report, "managedFilesRemain")
    val commandPresent = requireUninstallBoolean(report, "commandPresent")
    // Every command entry must be a JSON string, otherwise require throws.
    val externalCommands = commands.asJsonArray.map { element ->
        require(element is GsonJsonPrimitive && element.asJsonPrimitive.isString)
        element.asString
    }
    // A blank error string is treated as no error.
    val message = errorElement?.asString?.takeUnless { it.isBlank() }
    return ManagedAgentUninstallReport(removed, managedFilesRemain, commandPresent, externalCommands, message)
}

/**
 * The value must be a real JSON boolean; the string "true" or a missing key throws
 * IllegalArgumentException naming the key.
 */
fun requireUninstallBoolean(report: GsonJsonObject, key: String): Boolean {
    val element = report.get(key)
    require(element != null && element is GsonJsonPrimitive && element.asJsonPrimitive.isBoolean) {
        "Invalid managed uninstall result: $key"
    }
    return element.asBoolean
}

/**
 * Primitives give their content, and JsonNull gives null. Objects give the first of content, text,
 * title or description that resolves to non-null, applied recursively. Arrays fall back to their
 * raw JSON text.
 */
fun presentationText(element: JsonElement): String? = when (element) {
    is JsonPrimitive -> element.contentOrNull
    is JsonObject -> listOf("content", "text", "title", "description").asSequence()
        .mapNotNull { key -> element[key]?.let { presentationText(it) } }
        .firstOrNull()
    else -> element.toString()
}

fun providerCredentials(): AgentProviderCredentials? {
    // Official profiles use the current account bearer token and other profiles use their stored
    // API key. Either one blank after trimming makes the result null.
    val profile = providerProfile() ?: return null
    val id = profile.id
    val accessToken = OmniAccount.currentAiRequestAccess().bearerToken
    val apiKey = (if (OmniOfficialProvider.isOfficialProfile(id)) accessToken else profile.apiKey)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    return AgentProviderCredentials(
        profile.baseUrl,
        apiKey,
        profile.wireApi,
        profile.customHeaders,
        profile.protocolType,
        OmniOfficialProvider.isOfficialProfile(id),
    ).normalized()
}

fun putAcpMeta(map: LinkedHashMap<String, Any?>, meta: JsonElement?) {
    // Absent or JSON-null meta leaves the map untouched, so `_meta` appears only when it carries
    // data.
    if (meta != null && meta !is JsonNull) {
        map["_meta"] = toAcpValue(meta)
    }
}

/**
 * Reads a JSON string starting at the opening quote at [start], tolerating a missing
 * closing quote. Returns the decoded text, the index after it and whether it was closed.
 */
fun readPartialJsonString(text: String, start: Int): Triple<String, Int, Boolean> {
    val builder = StringBuilder()
    var index = start + 1
    while (index < text.length) {
        val ch = text[index]
        if (ch == '"') return Triple(builder.toString(), index + 1, true)
        if (ch != '\\') {
            builder.append(ch)
            index++
            continue
        }
        // A trailing lone backslash ends the read as unclosed, without appending anything for it.
        if (index + 1 >= text.length) return Triple(builder.toString(), text.length, false)
        builder.append(
            when (val escaped = text[index + 1]) {
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                else -> escaped
            },
        )
        index += 2
    }
    return Triple(builder.toString(), text.length, false)
}

/**
 * The base fields describe a thinking segment, and generationId is always present even when null.
 * When content parses as a JSON object, both snake_case and camelCase spellings are copied into
 * camelCase keys, with camelCase applied second so it wins. Parsed stage and phase override the
 * defaults.
 */
fun reasoningAcpMeta(content: String, generationId: String?, segmentIndex: Int): JsonObject {
    val reasoning = linkedMapOf<String, Any?>(
        "stage" to "thinking",
        "content" to content,
        "segmentIndex" to segmentIndex,
    )
    reasoning["generationId"] = generationId
    structuredReasoning(content)?.let { structured ->
        copyReasoningField(structured, reasoning, "task_description", "taskDescription")
        copyReasoningField(structured, reasoning, "taskDescription", "taskDescription")
        copyReasoningField(structured, reasoning, "sub_tasks", "subTasks")
        copyReasoningField(structured, reasoning, "subTasks", "subTasks")
        copyReasoningField(structured, reasoning, "preparation", "preparation")
        copyReasoningField(structured, reasoning, "task_title", "taskTitle")
        copyReasoningField(structured, reasoning, "taskTitle", "taskTitle")
        copyReasoningField(structured, reasoning, "memory_actions", "memoryActions")
        copyReasoningField(structured, reasoning, "memoryActions", "memoryActions")
        copyReasoningField(structured, reasoning, "summary", "summary")
        copyReasoningField(structured, reasoning, "stage", "stage")
        copyReasoningField(structured, reasoning, "phase", "phase")
    }
    return acpPresentationMeta("reasoning" to reasoning)
}

fun copyReasoningField(source: JsonObject, target: LinkedHashMap<String, Any?>, from: String, to: String) {
    // Copies the raw JsonElement, including a JSON null, whenever the key exists.
    source[from]?.let { target[to] = it }
}

/**
 * Complete JSON objects are rendered from their parsed fields. Otherwise only text starting with
 * '{' after fence stripping is scanned, and any other text is returned unchanged. Sections are
 * description, a bulleted subtask list and preparation, separated by blank lines.
 */
fun reasoningDisplayText(text: String): String {
    val structured = structuredReasoning(text)
    if (structured == null) {
        // Partially streamed JSON: pull out whatever fields are already readable.
        val body = Regex("^\\s*```(?:json)?\\s*", RegexOption.IGNORE_CASE).replaceFirst(text, "")
            .let { Regex("").replace(it, "") }
            .trimStart()
        var display: String? = null
        if (body.startsWith("{")) {
            val sections = ArrayList<String>()
            firstPartialJsonStringField(body, "task_description", "taskDescription")
                ?.takeIf { it.isNotEmpty() }
                ?.let { sections.add(it) }
            val subTasksIndex = sequenceOf("sub_tasks", "subTasks")
                .map { key -> body.indexOf("\"" + key + "\"") }
                .firstOrNull { it >= 0 }
            val subTasks = ArrayList<String>()
            if (subTasksIndex != null) {
                // Scans from the first '[' after the subtask key. Whitespace and commas are
                // skipped, ']' ends the list, and other non-quote characters are stepped over one
                // at a time. An unclosed string is kept and stops the scan, so `["a", "b` yields
                // "- a\n- b".
                var index = body.indexOf('[', subTasksIndex)
                if (index >= 0) {
                    index++
                    while (index < body.length) {
                        while (index < body.length && (body[index].isWhitespace() || body[index] == ',')) index++
                        if (index >= body.length || body[index] == ']') break
                        if (body[index] != '"') {
                            index++
                            continue
                        }
                        val (value, next, closed) = readPartialJsonString(body, index)
                        index = next
                        if (value.isNotEmpty()) subTasks.add(value)
                        if (!closed) break
                    }
                }
            }
            if (subTasks.isNotEmpty()) {
                sections.add(subTasks.joinToString("\n") { "- $it" })
            }
            firstPartialJsonStringField(body, "preparation")
                ?.takeIf { it.isNotEmpty() }
                ?.let { sections.add(it) }
            // The scan always sets display here, so streamed JSON with no readable field yet shows
            // an empty string rather than the raw text.
            display = sections.joinToString("\n\n")
        }
        return display ?: text
    }
    val sections = ArrayList<String>()
    // Each field prefers the snake_case key; a non-array subtask value is ignored.
    val description = (
        structured["task_description"]?.let { presentationText(it) }
            ?: structured["taskDescription"]?.let { presentationText(it) }
        ).orEmpty().trim()
    if (description.isNotEmpty()) sections.add(description)
    val subTasks = ((structured["sub_tasks"] ?: structured["subTasks"]) as? JsonArray)
        ?.mapNotNull { presentationText(it)?.trim()?.takeIf { task -> task.isNotEmpty() } }
        .orEmpty()
    if (subTasks.isNotEmpty()) {
        sections.add(subTasks.joinToString("\n") { "- $it" })
    }
    structured["preparation"]?.let { presentationText(it) }
        ?.takeIf { it.isNotBlank() }
        ?.let { sections.add(it) }
    // Falls back to the original text only when no section was found.
    return sections.takeIf { it.isNotEmpty() }?.joinToString("\n\n") ?: text
}

fun rebuildBridgeUri(uri: ParsedBridgeUri, scheme: String, defaultPath: String, path: String?): String {
    val resolvedPath = path ?: uri.path.takeUnless { it.isBlank() || it == "/" } ?: defaultPath
    val port = if (uri.port >= 0) ":" + uri.port else ""
    val query = uri.query?.takeUnless { it.isBlank() }?.let { "?$it" } ?: ""
    return scheme + "://" + uri.host + port + resolvedPath + query
}

/**
 * A string primitive gives its text and other JSON its raw form. Reasoning and tool calls are
 * appended with labels, separated by spaces. A blank result becomes a placeholder so logs never
 * show an empty message.
 */
fun renderContent(message: ChatCompletionMessage): String {
    val parts = buildList {
        message.content?.let { content ->
            add(
                if (content is JsonPrimitive) {
                    content.contentOrNull ?: content.toString()
                } else {
                    content.toString()
                },
            )
        }
        message.reasoningContent?.trim()?.takeIf { it.isNotEmpty() }?.let { add("reasoning=$it") }
        message.toolCalls?.takeIf { it.isNotEmpty() }?.let { add("tool_calls=" + it.joinToString()) }
    }
    val rendered = parts.joinToString(" ")
    return if (rendered.isBlank()) "(no text content)" else rendered
}

fun requireNaPersonalOwner(actual: Any?, expected: String, allowMissing: Boolean) {
    // `&&` binds tighter than `||`, so this passes when actual equals expected, or when actual is
    // null and allowMissing is set. With allowMissing false, a null actual fails.
    require(allowMissing && actual == null || actual == expected) { "" }
}

/**
 * Every character outside ASCII letters, digits, '_' and '-' becomes '_', and outer underscores
 * are trimmed. A blank result becomes "unnamed", which is then cut to maxLength. Example: " my
 * tool! " gives "my_tool".
 */
fun sanitizeMcpToolSegment(value: String, maxLength: Int): String {
    val sanitized = value.trim()
        .map { ch ->
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch == '_' || ch == '-') ch else '_'
        }
        .joinToString("")
        .trim('_')
    return (if (sanitized.isBlank()) "unnamed" else sanitized).take(maxLength)
}

/**
 * Returns the first match of the owner pattern inside the session id, or null for a null id or no
 * match.
 */
fun sessionOwner(sessionId: String?): String? =
    sessionId?.let { NaConversationAccess.sessionOwnerPattern.find(it)?.value }

/**
 * Uses the `'"'"'` form for embedded quotes, so a'b becomes 'a'"'"'b'.
 */
fun shellQuoteMcp(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

/**
 * Null for invalid JSON and for JSON that is not an object.
 */
fun structuredReasoning(text: String): JsonObject? =
    runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

/**
 * String primitives stay strings. Other primitives become true, false or null by text, otherwise
 * Long, then Double, then raw text. For example "42" gives 42L, "1.5" gives 1.5, and integers
 * beyond Long range become Double.
 */
fun toAcpValue(element: JsonElement): Serializable? = when (element) {
    is JsonObject -> LinkedHashMap<String, Serializable?>().apply {
        for ((key, value) in element) {
            put(key, toAcpValue(value))
        }
    }
    is JsonArray -> element.mapTo(ArrayList<Serializable?>()) { toAcpValue(it) }
    is JsonPrimitive -> when {
        element.isString -> element.content
        element.content == "true" -> true
        element.content == "false" -> false
        element.content == "null" -> null
        else -> element.content.toLongOrNull() ?: element.content.toDoubleOrNull() ?: element.content
    }
}

/**
 * Keeps input order in a list presized to the input. Nested content reuses acpPayload, and diff
 * and terminal entries add their own `_meta`.
 */
fun toolContentPayload(contents: List<ToolCallContent>): ArrayList<Map<String, Any?>> =
    contents.mapTo(ArrayList<Map<String, Any?>>(contents.size)) { content ->
        when (content) {
            is ToolCallContent.Content -> mapOf("type" to "content", "content" to acpPayload(content.content))
            is ToolCallContent.Diff -> linkedMapOf<String, Any?>(
                "type" to "diff",
                "path" to content.path,
                "oldText" to content.oldText,
                "newText" to content.newText,
            ).also { putAcpMeta(it, content._meta) }
            is ToolCallContent.Terminal -> linkedMapOf<String, Any?>(
                "type" to "terminal",
                "terminalId" to content.terminalId,
            ).also { putAcpMeta(it, content._meta) }
        }
    }

fun putToolResultContent(text: String, rawResultJson: String?, payload: LinkedHashMap<String, Any?>) {
    // Text that parses as JSON is stored as that element, so "42" becomes a number; anything else,
    // such as "ok", becomes a string primitive.
    payload["result"] = runCatching { Json.parseToJsonElement(text) }.getOrElse { JsonPrimitive(text) }
    // Raw JSON is kept only when it differs from the text, so identical copies are not stored
    // twice.
    if (rawResultJson != null && rawResultJson != text) {
        payload["rawResultJson"] = rawResultJson
    }
}

/**
 * False when the profile has no official runtime or the flag is not true.
 */
fun usesSharedProvider(profile: AcpAgentProfile): Boolean =
    profile.officialRuntime?.usesSharedProvider == true

@Throws(TimeoutException::class)
suspend fun <T : Any> withMcpRequestTimeout(timeoutMs: Long, method: String, block: suspend () -> T): T {
    val result = withTimeoutOrNull(timeoutMs) { block() }
    if (result == null) {
        // Surface the caller's own cancellation instead of reporting it as a timeout.
        coroutineContext.ensureActive()
        throw TimeoutException("MCP request " + method + " timed out after " + timeoutMs + "")
    }
    return result
}

fun xiaowanToolKind(name: String, category: String?): ToolKind {
    val normalized = name.trim().lowercase(Locale.ROOT)
    // A known category decides first. Otherwise names are matched in priority order, so
    // "web_search" is SEARCH because search is tested before fetch, and "remove_and_write" is
    // DELETE.
    when (category?.trim()?.lowercase(Locale.ROOT)) {
        "browser" -> return ToolKind.FETCH
        "terminal" -> return ToolKind.EXECUTE
        "privileged" -> return ToolKind.EXECUTE
    }
    return when {
        containsAny(normalized, "delete", "remove", "unlink") -> ToolKind.DELETE
        containsAny(normalized, "move", "rename") -> ToolKind.MOVE
        containsAny(normalized, "edit", "write", "patch", "update_file", "apply_patch") -> ToolKind.EDIT
        containsAny(normalized, "search", "grep", "", "find", "query") -> ToolKind.SEARCH
        containsAny(normalized, "read", "view", "open_file", "list_files", "glob", "") -> ToolKind.READ
        containsAny(normalized, "browser", "web", "fetch", "url") -> ToolKind.FETCH
        containsAny(normalized, "plan", "todo", "think") -> ToolKind.THINK
        containsAny(normalized, "terminal", "shell", "exec", "command", "bash", "") -> ToolKind.EXECUTE
        else -> ToolKind.OTHER
    }
}

fun xiaowanToolTitle(context: Context, name: String): String {
    // Names are matched exactly after trimming and case-sensitively, and the title comes from the
    // app-locale context. Unknown names return the original name untrimmed.
    val localized = AppLocaleManager.localizedContext(context)
    val titleRes = when (name.trim()) {
        "file_write", "write" -> R.string.tool_file_write
        "android_privileged_session_exec" -> R.string.tool_privileged_session_exec
        "android_privileged_session_read" -> R.string.tool_privileged_session_read
        "android_privileged_session_stop" -> R.string.tool_privileged_session_stop
        "android_privileged_session_start" -> R.string.tool_privileged_session_start
        "android_privileged_action" -> R.string.tool_privileged_action
        "file_edit", "edit" -> R.string.tool_file_edit
        "file_list", "glob" -> R.string.tool_file_list
        "file_read", "read" -> R.string.tool_file_read
        "file_search", "grep" -> R.string.tool_file_search
        "phone_compose_sms" -> R.string.tool_phone_compose_sms
        "phone_open_dialer" -> R.string.tool_phone_open_dialer
        "phone_compose_email" -> R.string.tool_phone_compose_email
        "phone_screen_inspect" -> R.string.tool_phone_screen_inspect
        "browser_use", "webfetch" -> R.string.tool_browser_use
        "vlm_task" -> R.string.tool_vlm_task
        "bash", "terminal_execute" -> R.string.tool_terminal_execute
        else -> return name
    }
    return localized.getString(titleRes)
}

/**
 * Overload for plan entries: priority and status are enum names lowercased with Locale.ROOT,
 * followed by the entry's `_meta`.
 */
fun acpPayload(entry: PlanEntry): LinkedHashMap<String, Any?> {
    val payload = linkedMapOf<String, Any?>(
        "content" to entry.content,
        "priority" to entry.priority.name.lowercase(Locale.ROOT),
        "status" to entry.status.name.lowercase(Locale.ROOT),
    )
    putAcpMeta(payload, entry._meta)
    return payload
}
