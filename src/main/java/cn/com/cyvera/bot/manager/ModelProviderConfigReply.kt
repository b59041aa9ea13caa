/*
 * Answers a Flutter method call with a model provider configuration, turned into a map, as the
 * success result.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfig
import com.mr.flutter.plugin.filepicker.MethodResultWrapper

private class ModelProviderConfigReply(
    private val result: MethodResultWrapper,
    private val manager: AssistsCoreManager,
    private val config: ModelProviderConfig
) {
    suspend fun reply() {
        // Running inside manager.run puts the manager's members in scope for the call below.
        manager.run {
            result.success(config.toMap())
        }
    }
}
