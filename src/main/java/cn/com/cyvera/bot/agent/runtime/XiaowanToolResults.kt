package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.bot.agent.ToolExecutionResult

// How a tool result reads on the built-in agent's tool cards (moved here from NaPersonalApi.kt, a
// file of merged helpers).

fun toolResultSucceeded(result: ToolExecutionResult): Boolean = when (result) {
    is ToolExecutionResult.Error,
    is ToolExecutionResult.Interrupted,
    is ToolExecutionResult.PermissionRequired -> false
    is ToolExecutionResult.TerminalResult -> result.success
    is ToolExecutionResult.ScheduleResult -> result.success
    is ToolExecutionResult.McpResult -> result.success
    is ToolExecutionResult.ContextResult -> result.success
    is ToolExecutionResult.RemoteMcpResult -> true
}

fun toolResultText(result: ToolExecutionResult): String = when (result) {
    is ToolExecutionResult.Error -> result.message
    is ToolExecutionResult.PermissionRequired -> result.missing.joinToString(", ")
    is ToolExecutionResult.ScheduleResult -> result.summaryText
    is ToolExecutionResult.McpResult -> result.summaryText.ifBlank { result.rawResultJson }
    is ToolExecutionResult.TerminalResult -> result.summaryText.ifBlank { result.terminalOutput }
    is ToolExecutionResult.Interrupted -> result.summaryText
    is ToolExecutionResult.ContextResult -> result.summaryText.ifBlank { result.rawResultJson }
    is ToolExecutionResult.RemoteMcpResult -> result.text
}
