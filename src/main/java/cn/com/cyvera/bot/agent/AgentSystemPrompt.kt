package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.i18n.PromptLocale

/**
 * The agent's system prompt: the soul (the agent's persona, a setting), the reply language of the
 * app's locale, the long-term memory of the workspace, the skills that are on (their SKILL.md as the
 * agent's shell sees it, by id) and the coarse date context. The locale switch reads the enum table
 * kotlinc would make for a `when` over PromptLocale, and the skills sort with the comparator kotlinc
 * would make for this method's sortedBy (id 0), both classes this file already has.
 */
object AgentSystemPrompt {
    fun build(
        locale: PromptLocale,
        timeContext: OmniAgentExecutor.TimeContextSnapshot?,
        soul: String = "",
        longTermMemory: String = "",
        skills: List<SkillIndexEntry> = emptyList(),
    ): String {
        val chinese = `AgentSystemPrompt$WhenMappings`.`$EnumSwitchMapping$0`[locale.ordinal] == 1
        val language = if (chinese) "请使用简体中文回答用户。" else "Reply to the user in English."
        val memory = longTermMemory.trim().takeIf { it.isNotEmpty() }?.let { "[long_term_memory]\n$it" }
        val skillList = skills.filter { it.enabled && it.installed }
            .sortedWith(`AgentSystemPrompt$build$$inlined$sortedBy$1`(0))
            .takeIf { it.isNotEmpty() }
            ?.joinToString("\n", "[skills]\n") { "- ${it.id}: ${it.description} (${it.shellSkillFilePath})" }
        return listOfNotNull(soul.trim().takeIf { it.isNotEmpty() }, language, memory, skillList, timeContext?.content)
            .joinToString("\n\n")
    }
}
