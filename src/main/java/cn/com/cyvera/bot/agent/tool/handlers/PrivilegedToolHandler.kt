package cn.com.cyvera.bot.agent.tool.handlers

/**
 * arguments and environment are never null, though they may be empty; the other optional fields
 * may be null.
 */
data class Operation(
    val action: String,
    val arguments: Map<String, Any?>,
    val command: String?,
    val timeoutSeconds: Int?,
    val workingDirectory: String?,
    val environment: Map<String, String>,
    val sessionId: String?,
    val sessionName: String?,
)
