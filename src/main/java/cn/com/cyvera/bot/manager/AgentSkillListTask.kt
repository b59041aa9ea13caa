/*
 * Answers agent-workspace queries for a result-wrapper caller: reading the skill list, syncing
 * official skills, reading soul, chat prompt and long-term memory markdown, the memory embedding
 * config and rollup status, and exact alarms. Each suspend method builds fresh workspace services
 * from the manager's context, does its reading outside the main dispatcher block, then switches to
 * Dispatchers.Main to reply through the shared wrapper. No state is kept between calls apart from
 * the manager and wrapper. Any Exception is caught and reported through wrapper.error with a code
 * specific to that method instead of being rethrown.
 */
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
import cn.com.cyvera.bot.agent.AgentPromptSettings
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.SkillIndexService
import cn.com.cyvera.bot.agent.SkillRegistryStore
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Log tag used by listAgentExactAlarms; it carries the manager's name rather than this class's
 * name.
 */
private const val TAG = "[AssistsCoreManager]"

class AgentSkillListTask(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) {
    /**
     * The getter reads manager.context on every access instead of caching it, so each call uses
     * the manager's current context.
     */
    private val context: Context get() = manager.context

    /**
     * Reply is a list with one payload per skill, in the order listSkillsForManagement returns
     * them.
     */
    suspend fun agentSkillList() {
        try {
            val workspaceManager = AgentWorkspaceManager(context)
            val skillIndexService = SkillIndexService(context, workspaceManager)
            val skills = skillIndexService.listSkillsForManagement()
            val payload = skills.map { skill -> AssistsCoreManager.skillEntryPayload(skill) }
            // The mapped list is copied into an ArrayList and handed, with the wrapper, to the
            // AssistsCoreManager$agentSkillList$1$2 block that runs on the main dispatcher.
            withContext(Dispatchers.Main, `AssistsCoreManager$agentSkillList$1$2`(wrapper, ArrayList(payload), 0))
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
            // Whatever the repository sync returns is passed to wrapper.success unchanged.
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
            // The prompt text comes from AgentPromptSettings, not from the memory service built on
            // the line above.
            val markdown = AgentPromptSettings.readChatPrompt(context)
            withContext(Dispatchers.Main) {
                wrapper.success(markdown)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("GET_CHAT_PROMPT_ERROR", e.message, null)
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
            // The reply object receives the wrapper and the resolved config and delivers them on
            // the main dispatcher.
            withContext(Dispatchers.Main, MemoryEmbeddingConfigReply(wrapper, config))
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                wrapper.error("WORKSPACE_MEMORY_EMBEDDING_CONFIG_ERROR", e.message, null)
            }
        }
    }

    suspend fun getWorkspaceMemoryRollupStatus() {
        try {
            val status = WorkspaceMemoryService(context, AgentWorkspaceManager(context)).getRollupStatusForUi()
            // The registry store is created here, before the switch to Main, and passed to the
            // reply together with the rollup status.
            val registryStore = SkillRegistryStore(context)
            withContext(Dispatchers.Main, MemoryRollupStatusReply(wrapper, status, registryStore))
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                // Unlike the other handlers, a null exception message is replaced with a fixed
                // fallback text.
                wrapper.error("WORKSPACE_MEMORY_ROLLUP_STATUS_ERROR", error.message ?: "Failed to load rollup status", null)
            }
        }
    }

    suspend fun listAgentExactAlarms() {
        try {
            // Reads the context from the manager directly; this is the same value the context
            // getter returns.
            val payload = AgentAlarmToolService(manager.context).listExactReminders()
            withContext(Dispatchers.Main) {
                wrapper.success(payload)
            }
        } catch (error: Exception) {
            // This is the only handler here that logs the failure before replying with an error.
            OmniLog.e(TAG, "listAgentExactAlarms error: ${error.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("AGENT_EXACT_ALARM_LIST_ERROR", error.message, null)
            }
        }
    }
}
