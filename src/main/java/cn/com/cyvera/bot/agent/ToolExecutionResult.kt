package cn.com.cyvera.bot.agent

/**
 * The outcome of one tool call, reported to the model as the tool's observation (modelContent) and
 * to the chat as the tool card (summaryText and the JSON result).
 */
sealed class ToolExecutionResult {
    abstract val toolName: String

    /** The router's or a handler's failure: an unknown tool, invalid arguments, an exception. */
    data class Error(override val toolName: String, val message: String) : ToolExecutionResult()

    /** The call was stopped (the turn was cancelled) before it finished. */
    data class Interrupted(override val toolName: String, val summaryText: String) : ToolExecutionResult()

    /** The tool needs Android permissions the app does not hold. */
    data class PermissionRequired(override val toolName: String, val missing: List<String>) : ToolExecutionResult()

    data class TerminalResult(
        override val toolName: String,
        val summaryText: String,
        val terminalOutput: String,
        val rawResultJson: String,
        val success: Boolean,
    ) : ToolExecutionResult()

    data class ScheduleResult(
        override val toolName: String,
        val summaryText: String,
        val rawResultJson: String,
        val success: Boolean,
    ) : ToolExecutionResult()

    data class McpResult(
        override val toolName: String,
        val summaryText: String,
        val rawResultJson: String,
        val success: Boolean,
    ) : ToolExecutionResult()

    /** A result of the app's own tools: JSON for the model (rawResultJson) and for the card (previewJson). */
    data class ContextResult(
        override val toolName: String,
        val summaryText: String,
        val rawResultJson: String,
        val previewJson: String,
        val success: Boolean = true,
        val artifacts: List<Any> = emptyList(),
        val workspaceId: String? = null,
    ) : ToolExecutionResult()

    /** A remote MCP server's tool (mcp.<serverId>.<toolName>, the displayToolName) and its text. */
    data class RemoteMcpResult(
        val serverId: String,
        val serverName: String,
        override val toolName: String,
        val displayToolName: String,
        val text: String,
    ) : ToolExecutionResult()

    val succeeded: Boolean
        get() = when (this) {
            is Error, is Interrupted, is PermissionRequired -> false
            is TerminalResult -> success
            is ScheduleResult -> success
            is McpResult -> success
            is ContextResult -> success
            is RemoteMcpResult -> true
        }

    /** What the model reads as the tool's answer. */
    fun modelContent(): String = when (this) {
        is Error -> "Error: $message"
        is Interrupted -> summaryText
        is PermissionRequired -> "Permission required: " + missing.joinToString(", ")
        is TerminalResult -> rawResultJson.ifBlank { terminalOutput }
        is ScheduleResult -> rawResultJson.ifBlank { summaryText }
        is McpResult -> rawResultJson.ifBlank { summaryText }
        is ContextResult -> rawResultJson.ifBlank { summaryText }
        is RemoteMcpResult -> text
    }
}
