package cn.com.cyvera.bot.agent

/**
 * The outcome of one tool call, reported to the model as the tool's observation. Only the router's
 * error is here: the tools and their results come with the tool router (the agent tools' issue).
 */
sealed class ToolExecutionResult {
    data class Error(val toolName: String, val message: String) : ToolExecutionResult()

    /** A remote MCP server's tool (mcp.<serverId>.<toolName>, the displayToolName) and its text. */
    data class RemoteMcpResult(
        val serverId: String,
        val serverName: String,
        val toolName: String,
        val displayToolName: String,
        val text: String,
    ) : ToolExecutionResult()
}
