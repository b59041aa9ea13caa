package cn.com.cyvera.bot.agent.runtime

/**
 * An ACP agent the app can run: its id, name, and the command that starts it in the terminal (none
 * for the built-in agent and the cloud agent). A managed agent (installed by the app with npm) has
 * its officialRuntime: package, harness adapter, version probe command and uninstall strategy.
 */
data class AcpAgentProfile(
    val id: String,
    val name: String,
    val command: String,
    val arguments: List<String>,
    val officialRuntime: AcpOfficialRuntime? = null,
    val description: String = "",
    val enabled: Boolean = true,
    val builtIn: Boolean = false,
)
