package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun jsonElementFromAny(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Map<*, *> -> jsonObjectFromMap(value.entries.associate { (key, item) -> key.toString() to item })
    is Iterable<*> -> JsonArray(value.map { jsonElementFromAny(it) })
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

fun jsonObjectFromMap(map: Map<String, Any?>): JsonObject =
    JsonObject(map.mapValues { jsonElementFromAny(it.value) })

fun jsonObjectToMap(json: JsonObject): LinkedHashMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for ((key, value) in json) {
        map[key] = jsonToAny(value)
    }
    return map
}

fun jsonToAny(element: JsonElement): Any? {
    if (element == JsonNull) return null
    return when (element) {
        is JsonObject -> jsonObjectToMap(element)
        is JsonArray -> element.map { jsonToAny(it) }
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.contentOrNull == "true" -> true
            element.contentOrNull == "false" -> false
            element.contentOrNull?.toLongOrNull() != null -> element.content.toLong()
            element.contentOrNull?.toDoubleOrNull() != null -> element.content.toDouble()
            else -> element.contentOrNull
        }
    }
}

fun providerProfile(): ModelProviderProfile? = runCatching {
    val binding = SceneModelBindingStore.getBinding("scene.dispatch.model")
    val boundProfile = binding?.providerProfileId?.let { ModelProviderConfigStore.getProfile(it) }
    val editingProfile = ModelProviderConfigStore.getEditingProfile()
    resolveAgentProviderProfile(
        binding?.providerProfileId,
        boundProfile,
        PlatformAiProvisioner.officialProfileOrNull(),
    )?.takeIf { it.isConfigured() }
        ?: editingProfile?.takeIf { it.isConfigured() }
}.getOrNull()

suspend fun runXiaowanPromptWorker(
    scope: CoroutineScope,
    register: suspend (Job) -> Unit,
    onCancelled: suspend () -> Unit,
    work: suspend () -> Unit,
) {
    var cancelled = false
    var failure: Throwable? = null
    val job = scope.launch(start = CoroutineStart.LAZY) {
        try {
            work()
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            cancelled = true
            throw cancellation
        } catch (error: Throwable) {
            failure = error
        }
    }
    try {
        register(job)
    } catch (error: Throwable) {
        job.cancel()
        throw error
    }
    job.start()
    job.join()
    failure?.let { throw it }
    if (cancelled || job.isCancelled) {
        onCancelled()
    }
}
