package cn.com.cyvera.bot.agent

/**
 * date and time are strings beside timestampMillis; only quickLogId may be null. An entry the UI
 * names by id, date, time and content takes the defaults for the other two.
 */
data class WorkspaceShortMemoryEntry(
    val id: String,
    val date: String,
    val time: String,
    val content: String,
    val timestampMillis: Long = 0L,
    val quickLogId: String? = null
)
