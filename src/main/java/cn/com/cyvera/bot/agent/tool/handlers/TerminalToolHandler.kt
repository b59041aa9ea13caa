package cn.com.cyvera.bot.agent.tool.handlers

/**
 * Executes terminal tool calls.
 */
internal class TerminalToolHandler {
    /**
     * Only command and executionMode are required; the other fields may be null.
     */
    data class TerminalExecuteArgs(
        val command: String,
        val executionMode: String,
        val prootDistro: String?,
        val workingDirectory: String?,
        val timeoutSeconds: Int?,
    )

    data class TerminalSessionStartArgs(
        val sessionName: String?,
        val workingDirectory: String?,
    )

    /**
     * Runs a command in the session named by sessionId.
     */
    data class TerminalSessionExecArgs(
        val sessionId: String,
        val command: String,
        val workingDirectory: String?,
    )

    data class TerminalSessionReadArgs(
        val sessionId: String,
    )

}
