package cn.com.cyvera.bot.agent

/** 单次页面加载完成后的快照 */
data class LoadSnapshot(
    val url: String?,
    val title: String?,
    val errorMessage: String?,
    val reusedExistingPage: Boolean = false,
    val throttleDelayMs: Long = 0L
)
