package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.baselib.llm.ModelProviderConfig
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.llm.ProviderModelOption
import cn.com.cyvera.baselib.llm.SceneModelBindingEntry
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneModelOverrideEntry
import cn.com.cyvera.baselib.llm.SceneModelOverrideStore
import cn.com.cyvera.baselib.llm.SceneOperationConfigStore
import cn.com.cyvera.baselib.llm.SceneVoiceConfig
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main channel's model provider, model request and scene settings methods (README). */
internal val MODEL_PROVIDER_METHODS = setOf(
    "getModelProviderConfig", "saveModelProviderConfig", "clearModelProviderConfig",
    "listModelProviderProfiles", "saveModelProviderProfile", "deleteModelProviderProfile",
    "getEditingModelProviderProfile", "setEditingModelProviderProfile", "fetchProviderModels", "postLLMChat",
    "getSceneModelBindings", "saveSceneModelBinding", "getSceneModelOverrides", "saveSceneModelOverride",
    "getSceneOperationConfig", "saveSceneOperationConfig", "getSceneVoiceConfig", "saveSceneVoiceConfig",
    "getSceneModelCatalog", "listRecentAiRequestLogs",
)

internal fun AssistsCoreManager.handleModelProviderCall(call: MethodCall, wrapper: MethodResultWrapper) {
    val manager = this
    fun string(key: String): String? = call.argument<String>(key)
    fun flag(key: String): Boolean = call.argument<Boolean>(key) == true
    fun headers(key: String): Map<String, String>? = call.argument<Map<String, String>>(key)
    val task = ModelProviderSettingsTask(manager, wrapper)
    when (call.method) {
        "getModelProviderConfig" -> mainJob.launch { task.getModelProviderConfig() }
        "saveModelProviderConfig" -> mainJob.launch {
            saveModelProviderConfigBlock(
                flag("clearApiKey"), flag("replaceApiKey"), string("apiKey").orEmpty(),
                flag("clearCustomHeaders"), flag("replaceCustomHeaders"), headers("customHeaders").orEmpty(),
                string("baseUrl").orEmpty(), manager, wrapper,
            )
        }
        "clearModelProviderConfig" -> mainJob.launch { task.clearModelProviderConfig() }
        "listModelProviderProfiles" -> mainJob.launch { task.listModelProviderProfiles() }
        "saveModelProviderProfile" -> mainJob.launch {
            saveModelProviderProfileBlock(
                string("id"), flag("clearApiKey"), flag("replaceApiKey"), string("apiKey").orEmpty(),
                flag("clearCustomHeaders"), flag("replaceCustomHeaders"), headers("customHeaders").orEmpty(),
                string("name").orEmpty(), string("baseUrl").orEmpty(), string("sourceType").orEmpty(),
                string("protocolType").orEmpty(), string("wireApi").orEmpty(), manager, wrapper,
            )
        }
        "deleteModelProviderProfile" -> mainJob.launch { task.deleteModelProviderProfile(string("id").orEmpty(), manager, wrapper) }
        "getEditingModelProviderProfile", "setEditingModelProviderProfile" -> mainJob.launch {
            try {
                val profile = if (call.method == "getEditingModelProviderProfile") {
                    ModelProviderConfigStore.getEditingProfile()
                } else {
                    ModelProviderConfigStore.setEditingProfileId(string("id").orEmpty())
                }
                withContext(Dispatchers.Main) { saveModelProviderProfileReplyBlock(wrapper, manager, profile) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportSetEditingModelProviderProfileError(e, wrapper) }
            }
        }
        "fetchProviderModels" -> mainJob.launch {
            fetchProviderModelsTask(
                string("profileId"), flag("forceRefresh"), string("capability").orEmpty(),
                call.argument<Number>("expectedProfileRevision")?.toLong(), string("expectedProfileBaseUrl").orEmpty(),
                string("baseUrl").orEmpty(), flag("useProvidedApiKey"), flag("useProvidedCustomHeaders"),
                string("apiKey"), headers("customHeaders"), wrapper,
            )
        }
        "postLLMChat" -> ModelRequestCoroutine(manager, string("model").orEmpty(), string("content").orEmpty(), wrapper)
            .run { mainJob.postLLMChat() }
        "getSceneModelBindings" -> mainJob.launch { task.getSceneModelBindings() }
        "saveSceneModelBinding" -> mainJob.launch {
            try {
                SceneModelBindingStore.saveBinding(string("sceneId").orEmpty(), string("providerProfileId").orEmpty(), string("modelId").orEmpty())
                withContext(Dispatchers.Main) { wrapper.success(sceneModelBindingsPayload()) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportSaveSceneModelBindingError(e, wrapper) }
            }
        }
        "getSceneModelOverrides" -> mainJob.launch { task.getSceneModelOverrides() }
        "saveSceneModelOverride" -> ModelRequestCoroutine(manager, string("sceneId").orEmpty(), string("modelId").orEmpty(), wrapper)
            .run { mainJob.saveSceneModelOverride() }
        "getSceneOperationConfig" -> mainJob.launch { task.getSceneOperationConfig() }
        "saveSceneOperationConfig" -> mainJob.launch { saveSceneOperationConfig(flag("useOfficialService"), wrapper) }
        "getSceneVoiceConfig" -> mainJob.launch { task.getSceneVoiceConfig() }
        "saveSceneVoiceConfig" -> mainJob.launch {
            try {
                val current = SceneVoiceConfig.load()
                SceneVoiceConfig.save(
                    SceneVoiceConfig(
                        autoPlay = call.argument<Boolean>("autoPlay") ?: current.autoPlay,
                        voice = string("voice") ?: current.voice,
                        format = string("format") ?: current.format,
                    )
                )
                val payload = loadSceneVoiceConfig()
                withContext(Dispatchers.Main) { wrapper.success(payload) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportSaveSceneVoiceConfigError(e, wrapper) }
            }
        }
        "getSceneModelCatalog" -> mainJob.launch { task.getSceneModelCatalog() }
        "listRecentAiRequestLogs" -> mainJob.launch { AiRequestLogsListing(manager, wrapper, call.argument<Int>("limit") ?: 10).invoke(this) }
    }
}

fun AssistsCoreManager.toMap(config: ModelProviderConfig): Map<String, Any?> = config.toMap()

fun AssistsCoreManager.toMap(profile: ModelProviderProfile): Map<String, Any?> = profile.toMap()

fun AssistsCoreManager.toMap(option: ProviderModelOption): Map<String, Any?> = option.toMap()

fun AssistsCoreManager.toMap(entry: SceneModelBindingEntry): Map<String, Any?> =
    mapOf("sceneId" to entry.sceneId, "providerProfileId" to entry.providerProfileId, "modelId" to entry.modelId)

fun AssistsCoreManager.toMap(entry: SceneModelOverrideEntry): Map<String, Any?> =
    mapOf("sceneId" to entry.sceneId, "modelId" to entry.modelId)

fun AssistsCoreManager.sceneModelBindingsPayload(): List<Map<String, Any?>> =
    SceneModelBindingStore.getBindingEntries().map { toMap(it) }

fun AssistsCoreManager.sceneModelOverridesPayload(): List<Map<String, Any?>> =
    SceneModelOverrideStore.getOverrideEntries().map { toMap(it) }

fun AssistsCoreManager.sceneOperationConfigPayload(): Map<String, Any?> =
    mapOf("useOfficialService" to SceneOperationConfigStore.getConfig().useOfficialService)

fun AssistsCoreManager.buildSceneOperationConfigResult(source: String, displayName: String): Map<String, Any?> =
    sceneOperationConfigPayload() + mapOf("source" to source, "displayName" to displayName)

suspend fun AssistsCoreManager.loadSceneVoiceConfig(): Map<String, Any?> = SceneVoiceConfig.load().toMap()

internal fun MethodResultWrapper.postLLMChatSucceeded(data: Any?) = success(data)

internal suspend fun MethodResultWrapper.postLLMChatFailed(e: Exception) {
    withContext(Dispatchers.Main, AssistsCoreManagerPostLLMChatLambda(this, e, 0))
}

internal fun MethodResultWrapper.saveSceneModelOverrideSucceeded(manager: AssistsCoreManager) =
    success(manager.sceneModelOverridesPayload())

internal fun MethodResultWrapper.saveSceneModelOverrideFailed(e: Exception) = reportSaveSceneModelOverrideError(e, this)

internal fun AssistsCoreManager.reportFetchResult(wrapper: MethodResultWrapper, models: List<ProviderModelOption>) =
    FetchProviderModelsCallback(wrapper, models, this).sendModelOptions()

internal fun AssistsCoreManager.reportFetchFailure(wrapper: MethodResultWrapper, e: Exception) =
    wrapper.error("FETCH_PROVIDER_MODELS_ERROR", e.message, null)

/** Replies with the profiles and the id of the one being edited. */
internal fun fetchProviderModelsLambda(wrapper: MethodResultWrapper, profiles: List<ModelProviderProfile>, manager: AssistsCoreManager) =
    FetchProviderModelsCallback(wrapper, profiles, manager).sendProfiles()

internal fun addQuickLogLambda(wrapper: MethodResultWrapper, e: Exception) = wrapper.error("ERROR", e.message, null)

/**
 * Tells the agent runtime that a provider profile changed, so it drops what it keeps of the old
 * settings.
 */
internal fun invalidateSharedProviderRuntime(profileId: String?) = AgentRuntimeManager.invalidateSharedProviderRuntime(profileId)
