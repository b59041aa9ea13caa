/*
 * Serializable record of one visited page: URL, title and visit time.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.Serializable

/**
 * Java callers see visitedAt as a public field, not a getter.
 */
@Serializable
data class BrowserHistoryRecord(
    val url: String,
    val title: String,
    @JvmField val visitedAt: Long
)
