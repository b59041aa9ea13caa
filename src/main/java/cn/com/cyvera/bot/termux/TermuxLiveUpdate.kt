package cn.com.cyvera.bot.termux

/** A live view of a running terminal command: its id, a one-line summary, the text so far and its state. */
data class TermuxLiveUpdate(
    val id: String,
    val summary: String,
    val text: String,
    val state: String,
)
