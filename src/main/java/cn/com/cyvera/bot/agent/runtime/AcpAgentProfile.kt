package cn.com.cyvera.bot.agent.runtime

/** An ACP agent the app can run: its id, name, and the command that starts it (none for the built-in one). */
data class AcpAgentProfile(
    val id: String,
    val name: String,
    val command: String,
    val arguments: List<String>,
)
