/*
 * Builds the SQL for one page of stored conversation entries in any candidate mode of the given
 * mode. It then runs the statement through queryEntries on a read-only connection.
 */
package cn.com.cyvera.bot.agent

import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import cn.com.cyvera.baselib.database.AppDatabase

internal suspend fun queryDisplayPage(
    database: AppDatabase,
    conversationId: Long,
    conversationMode: String,
    limit: Int,
    offset: Int,
): AgentHistoryDisplayPage {
    val candidates = AgentConversationHistoryRepository.conversationModeCandidates(conversationMode)
    val builder = StringBuilder()
    // Summary and payloadJson values over 32768 bytes come back as empty strings. summaryBytes and
    // payloadBytes still report their real byte lengths, so a blanked value can be told apart from
    // an empty one.
    builder.append(
        "\n        SELECT id, conversationId, conversationMode, entryId, entryType, status," +
            "\n            CASE WHEN length(CAST(summary AS BLOB)) > 32768 THEN '' ELSE summary END AS summary," +
            "\n            CASE WHEN length(CAST(payloadJson AS BLOB)) > 32768 THEN '' ELSE payloadJson END AS payloadJson," +
            "\n            createdAt, updatedAt," +
            "\n            length(CAST(summary AS BLOB)) AS summaryBytes," +
            "\n            length(CAST(payloadJson AS BLOB)) AS payloadBytes FROM agent_conversation_entries" +
            "\n        WHERE conversationId = ? AND conversationMode IN (",
    )
    // The candidate list appears twice, here and in the subquery. This is why queryEntries
    // receives duplicateCandidateCount.
    appendPlaceholders(builder, candidates.size)
    builder.append(")")
    builder.append("\n")
    builder.append("          AND entryType != 'stream_event'")
    builder.append("\n")
    // Drops a row when another non-stream row with the same entryId has a lower rank: agent is 0,
    // codex is 1 and any other mode is 2. Example: entry e1 stored under both agent and codex
    // keeps only its agent row. Two rows of equal rank both stay.
    builder.append("          AND NOT EXISTS (")
    builder.append("\n")
    builder.append("            SELECT 1 FROM agent_conversation_entries AS preferred")
    builder.append("\n")
    builder.append("            WHERE preferred.conversationId = ?")
    builder.append("\n")
    builder.append("              AND preferred.entryId = agent_conversation_entries.entryId")
    builder.append("\n")
    builder.append("              AND preferred.conversationMode IN (")
    appendPlaceholders(builder, candidates.size)
    builder.append(")")
    builder.append("\n")
    builder.append("              AND preferred.entryType != 'stream_event'")
    builder.append("\n")
    builder.append("              AND (CASE preferred.conversationMode WHEN 'agent' THEN 0 WHEN 'codex' THEN 1 ELSE 2 END)")
    builder.append("\n")
    builder.append("                < (CASE agent_conversation_entries.conversationMode WHEN 'agent' THEN 0 WHEN 'codex' THEN 1 ELSE 2 END)")
    builder.append("\n")
    builder.append("          )")
    builder.append("\n")
    // Newest rows come first, and id breaks createdAt ties so that offsets stay stable from page
    // to page.
    builder.append("        ORDER BY createdAt DESC, id DESC LIMIT ? OFFSET ?")
    builder.append("\n")
    val sql = builder.append("    ").toString()

    return performSuspending(database, true, false) { connection ->
        queryEntries(
            connection = connection,
            sql = sql,
            conversationId = conversationId,
            candidates = candidates,
            duplicateCandidateCount = candidates.size,
            limit = limit,
            offset = offset,
        )
    }
}
