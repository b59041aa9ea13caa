package cn.com.cyvera.bot.agent

data class PendingExternalOpen(
    val requestId: String,
    val title: String,
    val target: String
)
