package cn.com.cyvera.bot.manager

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one call's arguments. Each method reads content and source with its own meaning, as noted
 * on that method.
 */
internal class ModelRequestCoroutine(
    private val manager: AssistsCoreManager,
    private val content: String,
    private val source: String,
    private val result: MethodResultWrapper
) {
    /**
     * Here content is sent as the model and source as the request content.
     */
    fun CoroutineScope.postLLMChat() {
        launch {
            try {
                val data = HttpController.postLLMRequest(
                    model = content,
                    content = source
                )
                withContext(Dispatchers.Main) { result.postLLMChatSucceeded(data) }
            } catch (e: Exception) {
                // Failures are logged before they are passed on.
                OmniLog.e("[AssistsCoreManager]", "postLLMChat error: ${e.message}", null)
                withContext(Dispatchers.Main) { result.postLLMChatFailed(e) }
            }
        }
    }

    /**
     * Saves content and source under whichever profile is being edited when this runs.
     */
    fun CoroutineScope.saveSceneModelOverride() {
        launch {
            try {
                SceneModelBindingStore.saveBinding(
                    content,
                    ModelProviderConfigStore.getEditingProfileId(),
                    source
                )
                withContext(Dispatchers.Main) {
                    result.saveSceneModelOverrideSucceeded(manager)
                }
            } catch (e: Exception) {
                OmniLog.e(
                    "[AssistsCoreManager]",
                    "saveSceneModelOverride error: ${e.message}",
                    null
                )
                withContext(Dispatchers.Main) { result.saveSceneModelOverrideFailed(e) }
            }
        }
    }
}
