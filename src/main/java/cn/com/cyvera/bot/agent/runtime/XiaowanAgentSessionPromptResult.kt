package cn.com.cyvera.bot.agent.runtime

/** The running agent session's side of a permission prompt: asks the ACP client (the user) and answers whether it was allowed. */
interface XiaowanAgentSessionPromptResult {
    suspend fun requestPermission(title: String, reason: String, details: String): Boolean
}
