package cn.com.cyvera.bot.agent.runtime

/**
 * An ACP agent the app can run: its id, name, and the command that starts it (none for the built-in one);
 * the web chat lists it with its description, whether it is enabled, and whether it ships with the app.
 */
data class AcpAgentProfile(
    val id: String,
    val name: String,
    val command: String,
    val arguments: List<String>,
    val description: String = "",
    val enabled: Boolean = true,
    val builtIn: Boolean = false,
)
