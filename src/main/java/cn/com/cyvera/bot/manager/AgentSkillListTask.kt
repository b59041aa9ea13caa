package cn.com.cyvera.bot.manager

import android.content.Context
import cn.com.cyvera.baselib.llm.ModelProviderConfig
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.OmniOfficialProvider
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.SceneModelCatalogResolver
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.baselib.util.RuntimeLogStore
import cn.com.cyvera.bot.agent.AgentAlarmToolService
import cn.com.cyvera.bot.agent.AgentContextBudget
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.SkillIndexService
import cn.com.cyvera.bot.agent.SkillRegistryStore
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "[AssistsCoreManager]"

/**
 * Each method answers the wrapper once: with success, or with error if anything in its try block
 * throws. Replies are posted on the main thread because Flutter platform-channel results must be
 * sent from there.
 */
class AgentSkillListTask(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) {
    private val context: Context get() = manager.context

    suspend fun agentSkillList() {
        try {
            val workspaceManager = AgentWorkspaceManager(context)
            val skillIndexService = SkillIndexService(context, workspaceManager)
            val skills = skillIndexService.listSkillsForManagement()
            // Each skill is turned into a channel payload through the shared helper. An empty
            // skill list yields an empty list, not an error.
            val payload = skills.map { skill -> AssistsCoreManager.skillEntryPayload(skill) }
            withContext(Dispatchers.Main) {
                wrapper.success(payload)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("AGENT_SKILL_LIST_ERROR", e.message, null)
            }
        }
    }

    suspend fun syncOfficialSkills() {
        try {
            val workspaceManager = AgentWorkspaceManager(context)
            val skillIndexService = SkillIndexService(context, workspaceManager)
            // The sync result is passed to the channel as returned. Any exception from the sync
            // becomes SYNC_OFFICIAL_SKILLS_ERROR.
            val result = skillIndexService.syncOfficialSkillsRepository()
            withContext(Dispatchers.Main) {
                wrapper.success(result)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("SYNC_OFFICIAL_SKILLS_ERROR", e.message, null)
            }
        }
    }

    suspend fun clearModelProviderConfig() {
        try {
            // The editing profile id is read before clearConfig runs, so the runtime invalidation
            // targets the profile that was being edited, whatever clearing does to that id.
            val editingProfileId = ModelProviderConfigStore.getEditingProfileId()
            ModelProviderConfigStore.clearConfig()
            // If no runtime manager instance exists yet, there is no shared runtime to drop, and
            // this step is skipped.
            AgentRuntimeManager.INSTANCE?.invalidateSharedProviderRuntime(editingProfileId)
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

    suspend fun getSoul() {
        try {
            val workspaceManager = AgentWorkspaceManager(context)
            val memoryService = WorkspaceMemoryService(context, workspaceManager)
            val markdown = memoryService.readSoul()
            withContext(Dispatchers.Main) {
                wrapper.success(markdown)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("GET_SOUL_ERROR", e.message, null)
            }
        }
    }

    suspend fun getChatPrompt() {
        try {
            val workspaceManager = AgentWorkspaceManager(context)
            WorkspaceMemoryService(context, workspaceManager)
            val markdown = AgentContextBudget.readChatPrompt(context)
            withContext(Dispatchers.Main) {
                wrapper.success(markdown)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("GET_CHAT_PROMPT_ERROR", e.message, null)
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
                    apiBase = it.baseUrl,
                    providerProfileId = it.id,
                    providerProfileName = it.name,
                    source = "platform",
                    sourceType = it.sourceType,
                    readOnly = it.readOnly,
                    ready = it.ready,
                    statusText = it.statusText,
                    wireApi = it.wireApi
                )
            } ?: ModelProviderConfigStore.getConfig()
            withContext(Dispatchers.Main) { wrapper.success(config) }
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
            withContext(Dispatchers.Main) { wrapper.success(catalog) }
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

    suspend fun getLongTermMemory() {
        try {
            val workspaceManager = AgentWorkspaceManager(context)
            val memoryService = WorkspaceMemoryService(context, workspaceManager)
            val markdown = memoryService.readLongTermMemory()
            withContext(Dispatchers.Main) {
                wrapper.success(markdown)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("GET_LONG_TERM_MEMORY_ERROR", e.message, null)
            }
        }
    }

    suspend fun getWorkspaceMemoryEmbeddingConfig() {
        try {
            val config = WorkspaceMemoryService(context, AgentWorkspaceManager(context)).let { service ->
                service.ensureInitialized()
                service.resolveEmbeddingConfig()
            }
            withContext(Dispatchers.Main) {
                wrapper.success(config)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("WORKSPACE_MEMORY_EMBEDDING_CONFIG_ERROR", e.message, null)
            }
        }
    }

    suspend fun getWorkspaceMemoryRollupStatus() {
        try {
            val status = WorkspaceMemoryService(context, AgentWorkspaceManager(context)).getRollupStatusForUi()
            val registryStore = SkillRegistryStore(context)
            withContext(Dispatchers.Main) {
                wrapper.success(status)
            }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("WORKSPACE_MEMORY_ROLLUP_STATUS_ERROR", error.message ?: "Failed to load rollup status", null)
            }
        }
    }

    suspend fun listAgentExactAlarms() {
        try {
            val payload = AgentAlarmToolService(manager.context).listExactReminders()
            withContext(Dispatchers.Main) {
                wrapper.success(payload)
            }
        } catch (error: Exception) {
            OmniLog.e(TAG, "listAgentExactAlarms error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("AGENT_EXACT_ALARM_LIST_ERROR", error.message, null)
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
            withContext(Dispatchers.Main) { wrapper.success(payload) }
        } catch (error: Exception) {
            OmniLog.e(TAG, "listModelProviderProfiles error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("LIST_PROVIDER_PROFILES_ERROR", error.message, null)
            }
        }
    }
}
