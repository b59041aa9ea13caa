/*
 * A coroutine body that runs one of two tasks, chosen by which secondary constructor built it. One
 * task hands a context and force flag to AppUpdateChannel.checkForUpdate. The other stores the
 * workspace memory embedding switch and an optional provider and model binding, then replies with
 * the resolved embedding config. Both tasks answer through the same MethodResultWrapper.
 */
package cn.com.cyvera.bot.ui.channel

import android.content.Context
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import cn.com.cyvera.bot.manager.AssistsCoreManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdateChannelHandleMethodCall1 private constructor(
    private val classId: Int,
    private val safeContext: Context?,
    private val manager: AssistsCoreManager?,
    private val force: Boolean,
    private val providerId: String?,
    private val modelId: String?,
    private val result: MethodResultWrapper
) : suspend (CoroutineScope) -> Unit {

    /**
     * Sets classId 1, so invoke saves the embedding config; enabled is stored in the force field.
     */
    constructor(
        manager: AssistsCoreManager,
        enabled: Boolean,
        providerId: String?,
        modelId: String?,
        result: MethodResultWrapper
    ) : this(1, null, manager, enabled, providerId, modelId, result)

    /**
     * Sets classId 0, so invoke runs the update check; only this path fills safeContext.
     */
    constructor(
        context: Context,
        force: Boolean,
        result: MethodResultWrapper
    ) : this(0, context, null, force, null, null, result)

    // The constructor used decides which task runs: the update check or the embedding config save.
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> checkForUpdate()
            else -> saveEmbeddingConfig()
        }
    }

    private suspend fun checkForUpdate() {
        AppUpdateChannel.checkForUpdate(safeContext!!, force, result)
    }

    /**
     * Any Exception becomes an error reply on the main thread, with the message, or the class
     * simple name, as the error code.
     */
    private suspend fun saveEmbeddingConfig() {
        try {
            val agentWorkspaceManager =
                AgentWorkspaceManager(manager!!.context)
            val memoryService =
                WorkspaceMemoryService(manager.context, agentWorkspaceManager)
            // Initialization comes before the mmkv write; if mmkv is null, the switch is not
            // stored.
            memoryService.ensureInitialized()
            memoryService.mmkv
                ?.encode("workspace_memory_embedding_enabled_v1", force)
            val selectedProvider = providerId?.trim().orEmpty()
            val selectedModel = modelId?.trim().orEmpty()
            // A binding is saved only when both trimmed values are non-empty; provider " openai "
            // with a blank model saves nothing.
            if (selectedProvider.isNotEmpty() && selectedModel.isNotEmpty()) {
                SceneModelBindingStore.saveBinding(
                    "scene.memory.embedding",
                    selectedProvider,
                    selectedModel
                )
            }
            val snapshot = memoryService.resolveEmbeddingConfig()
            withContext(Dispatchers.Main) {
                result.success(snapshot.toString())
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                result.error(e.message ?: e.javaClass.simpleName, null, null)
            }
        }
    }
}
