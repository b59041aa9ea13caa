/*
 * Packages a workspace memory embedding configuration as a string-keyed map and sends it as a
 * success through a method result wrapper when invoked as a suspend lambda. The coroutine scope
 * argument is ignored.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.WorkspaceMemoryEmbeddingConfig
import kotlinx.coroutines.CoroutineScope

internal class MemoryEmbeddingConfigReply(
    private val wrapper: com.mr.flutter.plugin.filepicker.MethodResultWrapper,
    private val config: WorkspaceMemoryEmbeddingConfig
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        wrapper.success(mapOf(
            "enabled" to config.enabled,
            "configured" to config.configured,
            "sceneId" to "scene.memory.embedding",
            "providerProfileId" to config.providerProfileId,
            "providerProfileName" to config.providerProfileName,
            "modelId" to config.modelId,
            "apiBase" to config.apiBase,
            "hasApiKey" to config.hasApiKey,
            "usesPlatform" to config.usesPlatform
        ))
    }
}
