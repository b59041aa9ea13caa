package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.AgentPromptSettings
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope

/**
 * Every body replies with a single "content" entry. classId 0 reads the soul, 1 reads the chat
 * prompt for the service context, and any other id reads the long-term memory. It runs as the
 * block of withContext(Dispatchers.Main, ...).
 */
class AssistsCoreManagerSaveAgentSoulSetting(
    private val wrapper: MethodResultWrapper,
    private val service: WorkspaceMemoryService,
    private val classId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
                wrapper.success(mapOf("content" to service.readSoul()))
            }
            1 -> {
                wrapper.success(mapOf("content" to AgentPromptSettings.readChatPrompt(service.context)))
            }
            else -> {
                wrapper.success(mapOf("content" to service.readLongTermMemory()))
            }
        }
    }
}
