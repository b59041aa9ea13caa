package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.i18n.PromptLocale

/**
 * The agent's system prompt: the reply language of the app's locale, then the coarse date context.
 * The locale switch reads the enum table kotlinc would make for a `when` over PromptLocale, which
 * this file's class already has (`AgentSystemPrompt$WhenMappings`).
 */
object AgentSystemPrompt {
    fun build(locale: PromptLocale, timeContext: OmniAgentExecutor.TimeContextSnapshot?): String {
        val language = when (`AgentSystemPrompt$WhenMappings`.`$EnumSwitchMapping$0`[locale.ordinal]) {
            1 -> "请使用简体中文回答用户。"
            else -> "Reply to the user in English."
        }
        return listOfNotNull(language, timeContext?.content).joinToString("\n\n")
    }
}
