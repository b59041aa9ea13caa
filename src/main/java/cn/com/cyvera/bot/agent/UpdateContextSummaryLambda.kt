/*
 * Commits a trimmed summary as a conversation's context checkpoint, only if the stored revision
 * still matches expectedRevision.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.DatabaseHelper
import kotlinx.coroutines.CoroutineScope

internal class UpdateContextSummaryLambda(
    private val conversationId: Long,
    private val summary: String,
    private val updatedAt: Long,
    private val cutoffEntryDbId: Long,
    private val expectedRevision: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val normalized = summary.trim()
        val applied = DatabaseHelper.commitConversationContextCheckpoint(
            conversationId = conversationId,
            summary = normalized,
            cutoffEntryDbId = cutoffEntryDbId,
            expectedRevision = expectedRevision,
            updatedAt = updatedAt
        )
        // A false result throws rather than returning quietly, so callers know the stale summary
        // was not saved.
        if (!applied) {
            throw IllegalStateException("压缩期间历史检查点已改变，未提交过期摘要。")
        }
    }
}
