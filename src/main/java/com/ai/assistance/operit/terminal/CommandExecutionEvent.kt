package com.ai.assistance.operit.terminal

/** Output of a command run in a managed session: the command, the session and the text. */
data class CommandExecutionEvent(
    val commandId: String,
    val sessionId: String,
    val output: String,
)
