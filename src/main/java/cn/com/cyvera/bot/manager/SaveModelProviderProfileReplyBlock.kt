/*
 * Sends an already saved model provider profile back to the platform caller as a map through
 * success.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderProfile

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

suspend fun saveModelProviderProfileReplyBlock(
    result: MethodResultWrapper,
    manager: AssistsCoreManager,
    profile: ModelProviderProfile
) {
    result.success(manager.toMap(profile))
}
