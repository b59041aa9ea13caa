package cn.com.cyvera.bot.agent.runtime

/**
 * One file write: content for path, tagged with the revision of the provider settings it carries.
 */
data class AgentConfigWrite(
    val path: String,
    val content: String,
    val providerRevision: String
)
