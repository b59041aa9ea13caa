/*
 * Replies with success, carrying the payload that AssistsCoreManager.skillEntryPayload builds from
 * the given skill index entry.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.SkillIndexEntry

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

internal class AgentSkillInstallCoroutine(
    private val result: MethodResultWrapper,
    private val manager: AssistsCoreManager,
    private val entry: SkillIndexEntry
) {
    fun reply() {
        result.success(AssistsCoreManager.skillEntryPayload(entry))
    }

}
