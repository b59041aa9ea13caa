package cn.com.cyvera.bot.agent.runtime

/**
 * One file write: content for path, tagged with an executor key.
 */
data class AgentConfigWrite(
    val path: String,
    val content: String,
    val executorKey: String
)
