/*
 * One memory search match: its text, source, score, and an optional date and slug.
 */
package cn.com.cyvera.bot.agent

data class WorkspaceMemorySearchHit(
    val id: String,
    val text: String,
    val source: String,
    val date: String?,
    val score: Double,
    val slug: String?
)
