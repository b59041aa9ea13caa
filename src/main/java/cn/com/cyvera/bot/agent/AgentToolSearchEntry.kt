package cn.com.cyvera.bot.agent

/** A tool as a tool search lists it: its name, what the chat shows of it, and its description. */
data class AgentToolSearchEntry(
    val name: String,
    val displayName: String,
    val description: String,
    val toolType: String,
    val serverName: String?,
)
