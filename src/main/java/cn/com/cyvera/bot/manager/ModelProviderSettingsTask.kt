package cn.com.cyvera.bot.manager

import android.content.Context
import cn.com.cyvera.baselib.llm.ModelProviderConfig
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.OmniOfficialProvider
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.SceneCatalogItem
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneModelCatalogResolver
import cn.com.cyvera.baselib.llm.SceneOperationConfig
import cn.com.cyvera.baselib.llm.SceneOperationConfigStore
import cn.com.cyvera.baselib.llm.toBindingSource
import cn.com.cyvera.baselib.llm.toDisplayName
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "[AssistsCoreManager]"

/**
 * The model provider and scene settings tasks of the main channel. Each method answers the wrapper
 * once: with success, or with error if anything in its try block throws, on the main thread.
 */
class ModelProviderSettingsTask(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) {
    private val context: Context get() = manager.context

    suspend fun clearModelProviderConfig() {
        try {
            // The editing profile id is read before clearConfig runs, so the runtime invalidation
            // targets the profile that was being edited, whatever clearing does to that id.
            val editingProfileId = ModelProviderConfigStore.getEditingProfileId()
            ModelProviderConfigStore.clearConfig()
            // If no runtime manager instance exists yet, there is no shared runtime to drop, and
            // this step is skipped.
            invalidateSharedProviderRuntime(editingProfileId)
            withContext(Dispatchers.Main) {
                wrapper.success(null)
            }
        } catch (error: Exception) {
            OmniLog.e(TAG, "clearModelProviderConfig error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("CLEAR_PROVIDER_CONFIG_ERROR", error.message, null)
            }
        }
    }

    suspend fun getModelProviderConfig() {
        try {
            val officialProfile = PlatformAiProvisioner.officialProfileOrNull()
            // A platform-provisioned official profile takes precedence over the locally stored
            // config. Its read-only, ready and status fields are passed through, and source is
            // always "platform". The stored config is returned only when there is no official
            // profile.
            val config = officialProfile?.let {
                ModelProviderConfig(
                    baseUrl = it.baseUrl,
                    id = it.id,
                    name = it.name,
                    source = "platform",
                    providerType = it.sourceType,
                    readOnly = it.readOnly,
                    ready = it.ready,
                    statusText = it.statusText,
                    wireApi = it.wireApi
                )
            } ?: ModelProviderConfigStore.getConfig()
            withContext(Dispatchers.Main) { wrapper.success(manager.toMap(config)) }
        } catch (error: Exception) {
            OmniLog.e(TAG, "getModelProviderConfig error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("GET_PROVIDER_CONFIG_ERROR", error.message, null)
            }
        }
    }

    suspend fun getSceneModelBindings() {
        try {
            // The payload is built inside the main-thread block, so a failure while building it
            // still ends in the error reply below.
            withContext(Dispatchers.Main) {
                wrapper.success(manager.sceneModelBindingsPayload())
            }
        } catch (e: Exception) {
            OmniLog.e(TAG, "getSceneModelBindings error: ${e.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("GET_SCENE_MODEL_BINDINGS_ERROR", e.message, null)
            }
        }
    }

    suspend fun getSceneModelCatalog() {
        try {
            val catalog = SceneModelCatalogResolver.listCatalogItems()
            withContext(Dispatchers.Main) { wrapper.success(catalog.map { (it as SceneCatalogItem).toMap() }) }
        } catch (error: Exception) {
            OmniLog.e(TAG, "getSceneModelCatalog error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("GET_SCENE_MODEL_CATALOG_ERROR", error.message, null)
            }
        }
    }

    suspend fun getSceneModelOverrides() {
        try {
            withContext(Dispatchers.Main) {
                wrapper.success(manager.sceneModelOverridesPayload())
            }
        } catch (e: Exception) {
            OmniLog.e(TAG, "getSceneModelOverrides error: ${e.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("GET_SCENE_MODEL_OVERRIDES_ERROR", e.message, null)
            }
        }
    }

    suspend fun getSceneOperationConfig() {
        try {
            withContext(Dispatchers.Main) {
                wrapper.success(manager.sceneOperationConfigPayload())
            }
        } catch (e: Exception) {
            OmniLog.e(TAG, "getSceneOperationConfig error: ${e.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("GET_SCENE_OPERATION_CONFIG_ERROR", e.message, null)
            }
        }
    }

    suspend fun getSceneVoiceConfig() {
        try {
            // Loading the voice config is moved to the IO dispatcher. The other methods do their
            // work on whatever dispatcher the caller uses.
            val payload = withContext(Dispatchers.IO) {
                manager.loadSceneVoiceConfig()
            }
            withContext(Dispatchers.Main) { wrapper.success(payload) }
        } catch (error: Exception) {
            OmniLog.e(TAG, "getSceneVoiceConfig error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("GET_SCENE_VOICE_CONFIG_ERROR", error.message, null)
            }
        }
    }

    suspend fun listModelProviderProfiles() {
        try {
            val summaries = ModelProviderConfigStore.listProfiles()
            val officialProfile = PlatformAiProvisioner.officialProfileOrNull()
            // Locally stored entries whose id counts as official are dropped, and the live
            // official profile, if any, is appended last. So at most one official entry is listed,
            // and none when the provisioner returns null.
            val payload = summaries
                .filterNot { OmniOfficialProvider.isOfficialProfile(it.id) }
                .plus(listOfNotNull(officialProfile))
            withContext(Dispatchers.Main) { fetchProviderModelsLambda(wrapper, payload, manager) }
        } catch (error: Exception) {
            OmniLog.e(TAG, "listModelProviderProfiles error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("LIST_PROVIDER_PROFILES_ERROR", error.message, null)
            }
        }
    }

    /**
     * These manager and wrapper parameters shadow the constructor properties of the same names.
     */
    suspend fun deleteModelProviderProfile(model:String,                                  manager: AssistsCoreManager,
                                           wrapper: MethodResultWrapper) {
        try {
            val result = ModelProviderConfigStore.deleteProfile(model)
            // Runs only after deleteProfile returns; if it throws, the shared runtime is left
            // untouched.
            invalidateSharedProviderRuntime(model)
            withContext(Dispatchers.Main) {
                fetchProviderModelsLambda(wrapper,result,manager)
            }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "deleteModelProviderProfile error: ${e.message}")
            withContext(Dispatchers.Main) {
                addQuickLogLambda(wrapper, e)
            }
        }
    }
}

internal suspend fun AssistsCoreManager.saveSceneOperationConfig(useOfficialService: Boolean, result: MethodResultWrapper) {
    try {
        // This runs before the write below, so if that write throws, the binding stays cleared.
        if (useOfficialService) {
            // Using the official service drops any custom model bound to the primary operation scene
            SceneModelBindingStore.clearBinding("scene.vlm.operation.primary")
        }
        val config = SceneOperationConfig(useOfficialService)
        // Overwrites the whole stored config; every field except useOfficialService takes its
        // default.
        MMKV.defaultMMKV().encode("scene_operation_config_v1", SceneOperationConfigStore.gson.toJson(config))
        // Flutter method results are delivered on the main thread.
        withContext(Dispatchers.Main) {
            result.success(
                buildSceneOperationConfigResult(
                    source = config.toBindingSource(),
                    displayName = config.toDisplayName()
                )
            )
        }
    } catch (e: Exception) {
        OmniLog.e("[AssistsCoreManager]", "saveSceneOperationConfig error: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("SCENE_OPERATION_CONFIG_FAILED", e.message, null)
        }
    }
}
