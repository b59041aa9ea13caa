package cn.com.cyvera.bot.agent

/**
 * date and time are strings beside timestampMillis; only quickLogId may be null.
 */
data class WorkspaceShortMemoryEntry(
    val id: String,
    val date: String,
    val time: String,
    val content: String,
    val timestampMillis: Long,
    val quickLogId: String?
)
