package cn.com.cyvera.bot.agent

/** A menu command a userscript registered on the current page (GM_registerMenuCommand). */
data class BrowserUserscriptMenuCommand(
    val userscriptId: Long,
    val id: String,
    val name: String
)
