/*
 * Holds one tool call with its goal, source, titles, start time and outcome labels.
 */
package cn.com.cyvera.bot.omniflow

data class ExecutionRequest(
    val id: String?,
    val goal: String,
    val source: String,
    val runLogToolName: String,
    val toolCall: OmniFlow.ToolCall,
    val title: String,
    val operationDescription: String?,
    val startedAtMs: Long,
    val cancelledDoneReason: String = "function_stopped",
    val stoppedErrorCode: String = "FUNCTION_CALL_STOPPED",
    val failedErrorCode: String = "FUNCTION_CALL_FAILED",
)
