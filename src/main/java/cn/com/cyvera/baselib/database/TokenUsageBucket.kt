/*
 * Carries token and cached-token totals for one model and week index.
 */
package cn.com.cyvera.baselib.database

data class TokenUsageBucket(
    val model: String,
    val weekIndex: Int,
    val tokens: Long,
    val cachedTokens: Long,
)
