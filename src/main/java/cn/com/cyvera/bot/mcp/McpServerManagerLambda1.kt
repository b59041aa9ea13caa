/*
 * Runs one of many small jobs chosen by classId, each driven by the single captured long: a
 * numeric threshold test on map entries, single-statement SQL reads, deletes and updates on a
 * SQLiteConnection, a copy of a notification state, and a log line for a failed Result. The caller
 * builds one instance with its long and id, then passes one p1 whose runtime type must match that
 * id, or the cast at the top of the branch throws ClassCastException. Every SQL branch works the
 * same way: it prepares a statement, binds argument as parameter 1, steps through the rows, maps
 * the columns into an entity, and closes the statement in finally. No branch keeps state between
 * calls, so an instance can be invoked repeatedly and each call stands alone.
 */
package cn.com.cyvera.bot.mcp

import android.util.Log
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import cn.com.cyvera.baselib.database.AgentConversationEntryHeader
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.Conversation
import cn.com.cyvera.baselib.database.Message
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.bot.agent.runtime.NaNotificationState

import java.time.Instant

// Shared lambda: classId selects the behaviour, argument is the captured long value.
class McpServerManagerLambda1(val argument: Long, val classId: Int) : Function1<Any?, Any?> {
    /**
     * The return type is Any? because the branches return different things: Boolean, Unit, a
     * mutable list, a nullable entity, a nullable String or Int, a changed-row count, or a copied
     * state. Callers must cast the result to the type their classId produces.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        // Predicate on a map entry that keeps values at or below argument. With argument = 100, a
        // value of 100 gives true and 101 gives false. An Int value of 5 is widened to 5L before
        // the comparison.
        0 -> {
            // A null value or a value that is not a Number fails the cast and throws instead of
            // returning false.
            val entry = p1 as Map.Entry<*, *>
            (entry.value as Number).toLong() <= argument
        }
        // Gives the most recently updated entry of conversation argument, skipping rows whose
        // entryType is stream_event, or null when there is none.
        6 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // Rows with the same updatedAt are ordered by id descending, so of ids 7 and 9 both
            // updated at 50, id 9 is returned. In SQL, a summary longer than 2048 characters is
            // cut to its first 2048; a NULL summary goes to the ELSE branch and stays NULL.
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT\n            id,\n            conversationId,\n            conversationMode,\n            entryId,\n            entryType,\n            status,\n            CASE\n                WHEN LENGTH(summary) > 2048 THEN substr(summary, 1, 2048)\n                ELSE summary\n            END AS summary,\n            createdAt,\n            updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ORDER BY updatedAt DESC, id DESC\n        LIMIT 1\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // The indices are fixed at 0 to 8 because the SELECT names its columns in that
                // order. Reordering the SELECT means renumbering these indices.
                val _cursorIndexOfId: Int = 0
                val _cursorIndexOfConversationId: Int = 1
                val _cursorIndexOfConversationMode: Int = 2
                val _cursorIndexOfEntryId: Int = 3
                val _cursorIndexOfEntryType: Int = 4
                val _cursorIndexOfStatus: Int = 5
                val _cursorIndexOfSummary: Int = 6
                val _cursorIndexOfCreatedAt: Int = 7
                val _cursorIndexOfUpdatedAt: Int = 8
                // The result stays null when step() finds no row, which is how callers learn that
                // the conversation has no qualifying entry.
                val _result: AgentConversationEntryHeader?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_cursorIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_cursorIndexOfConversationId)
                    val _tmpConversationMode: String?
                    if (_stmt.isNull(_cursorIndexOfConversationMode)) {
                        _tmpConversationMode = null
                    } else {
                        _tmpConversationMode = _stmt.getText(_cursorIndexOfConversationMode)
                    }
                    val _tmpEntryId: String?
                    if (_stmt.isNull(_cursorIndexOfEntryId)) {
                        _tmpEntryId = null
                    } else {
                        _tmpEntryId = _stmt.getText(_cursorIndexOfEntryId)
                    }
                    val _tmpEntryType: String?
                    if (_stmt.isNull(_cursorIndexOfEntryType)) {
                        _tmpEntryType = null
                    } else {
                        _tmpEntryType = _stmt.getText(_cursorIndexOfEntryType)
                    }
                    val _tmpStatus: String?
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null
                    } else {
                        _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_cursorIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_cursorIndexOfSummary)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
                    // The constructor takes the fields in the same order as the SELECT list.
                    _result = AgentConversationEntryHeader(_tmpId, _tmpConversationId,
                            _tmpConversationMode, _tmpEntryId, _tmpEntryType, _tmpStatus, _tmpSummary,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Deletes every entry of conversation argument, including stream_event rows, and returns
        // the number of rows removed.
        7 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("\n        DELETE FROM agent_conversation_entries\n        WHERE conversationId = ?\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // A DELETE produces no rows, so a single step() runs it completely.
                _stmt.step()
                // The count is read from the same connection right after the step. A conversation
                // with no entries gives 0.
                getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Reads the first 2048 characters of the summary of the entry whose id is argument.
        8 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("SELECT substr(summary, 1, 2048) FROM agent_conversation_entries WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _result: String?
                if (_stmt.step()) {
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Counts the entries of conversation argument, not counting stream_event rows.
        9 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT COUNT(*) FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _result: Int?
                if (_stmt.step()) {
                    val _tmp: Int?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        // As in the other Int reads, a count above the Int range would keep only
                        // its low 32 bits.
                        _tmp = _stmt.getLong(0).toInt()
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Same as the updatedAt lookup above, except that the newest entry is chosen by createdAt.
        // An entry edited later does not move ahead of newer ones.
        10 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // Ties on createdAt are broken by the larger id.
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT\n            id,\n            conversationId,\n            conversationMode,\n            entryId,\n            entryType,\n            status,\n            CASE\n                WHEN LENGTH(summary) > 2048 THEN substr(summary, 1, 2048)\n                ELSE summary\n            END AS summary,\n            createdAt,\n            updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ORDER BY createdAt DESC, id DESC\n        LIMIT 1\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // These fixed positions depend on the explicit SELECT column order, exactly as in
                // the other header queries.
                val _cursorIndexOfId: Int = 0
                val _cursorIndexOfConversationId: Int = 1
                val _cursorIndexOfConversationMode: Int = 2
                val _cursorIndexOfEntryId: Int = 3
                val _cursorIndexOfEntryType: Int = 4
                val _cursorIndexOfStatus: Int = 5
                val _cursorIndexOfSummary: Int = 6
                val _cursorIndexOfCreatedAt: Int = 7
                val _cursorIndexOfUpdatedAt: Int = 8
                // null means the conversation has no entries other than stream_event ones.
                val _result: AgentConversationEntryHeader?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_cursorIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_cursorIndexOfConversationId)
                    val _tmpConversationMode: String?
                    if (_stmt.isNull(_cursorIndexOfConversationMode)) {
                        _tmpConversationMode = null
                    } else {
                        _tmpConversationMode = _stmt.getText(_cursorIndexOfConversationMode)
                    }
                    val _tmpEntryId: String?
                    if (_stmt.isNull(_cursorIndexOfEntryId)) {
                        _tmpEntryId = null
                    } else {
                        _tmpEntryId = _stmt.getText(_cursorIndexOfEntryId)
                    }
                    val _tmpEntryType: String?
                    if (_stmt.isNull(_cursorIndexOfEntryType)) {
                        _tmpEntryType = null
                    } else {
                        _tmpEntryType = _stmt.getText(_cursorIndexOfEntryType)
                    }
                    val _tmpStatus: String?
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null
                    } else {
                        _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_cursorIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_cursorIndexOfSummary)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
                    _result = AgentConversationEntryHeader(_tmpId, _tmpConversationId,
                            _tmpConversationMode, _tmpEntryId, _tmpEntryType, _tmpStatus, _tmpSummary,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Returns the earliest created entry of conversation argument that is not a stream_event.
        // This mirrors the newest-first lookup with both sort keys ascending.
        11 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // Ascending order on createdAt and then id makes the first row the oldest. Ties go to
            // the smaller id.
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT\n            id,\n            conversationId,\n            conversationMode,\n            entryId,\n            entryType,\n            status,\n            CASE\n                WHEN LENGTH(summary) > 2048 THEN substr(summary, 1, 2048)\n                ELSE summary\n            END AS summary,\n            createdAt,\n            updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ORDER BY createdAt ASC, id ASC\n        LIMIT 1\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _cursorIndexOfId: Int = 0
                val _cursorIndexOfConversationId: Int = 1
                val _cursorIndexOfConversationMode: Int = 2
                val _cursorIndexOfEntryId: Int = 3
                val _cursorIndexOfEntryType: Int = 4
                val _cursorIndexOfStatus: Int = 5
                val _cursorIndexOfSummary: Int = 6
                val _cursorIndexOfCreatedAt: Int = 7
                val _cursorIndexOfUpdatedAt: Int = 8
                // null when no entry qualifies. The summary is cut at 2048 characters in SQL, just
                // as in the other header queries.
                val _result: AgentConversationEntryHeader?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_cursorIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_cursorIndexOfConversationId)
                    val _tmpConversationMode: String?
                    if (_stmt.isNull(_cursorIndexOfConversationMode)) {
                        _tmpConversationMode = null
                    } else {
                        _tmpConversationMode = _stmt.getText(_cursorIndexOfConversationMode)
                    }
                    val _tmpEntryId: String?
                    if (_stmt.isNull(_cursorIndexOfEntryId)) {
                        _tmpEntryId = null
                    } else {
                        _tmpEntryId = _stmt.getText(_cursorIndexOfEntryId)
                    }
                    val _tmpEntryType: String?
                    if (_stmt.isNull(_cursorIndexOfEntryType)) {
                        _tmpEntryType = null
                    } else {
                        _tmpEntryType = _stmt.getText(_cursorIndexOfEntryType)
                    }
                    val _tmpStatus: String?
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null
                    } else {
                        _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_cursorIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_cursorIndexOfSummary)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
                    _result = AgentConversationEntryHeader(_tmpId, _tmpConversationId,
                            _tmpConversationMode, _tmpEntryId, _tmpEntryType, _tmpStatus, _tmpSummary,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Looks up the thread binding row for conversation argument, or returns null when there is
        // none.
        12 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // LIMIT 1 means at most one binding is read, even if several rows share the
            // conversationId.
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM codex_thread_bindings WHERE conversationId = ? LIMIT 1")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // The index lookups by name allow for SELECT *, whose column order is not fixed by
                // this query.
                val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
                val _columnIndexOfCwd: Int = getColumnIndexOrThrow(_stmt, "cwd")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: AgentSessionBinding?
                if (_stmt.step()) {
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
                    val _tmpThreadId: String?
                    if (_stmt.isNull(_columnIndexOfThreadId)) {
                        _tmpThreadId = null
                    } else {
                        _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
                    }
                    val _tmpCwd: String?
                    if (_stmt.isNull(_columnIndexOfCwd)) {
                        _tmpCwd = null
                    } else {
                        _tmpCwd = _stmt.getText(_columnIndexOfCwd)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The constructor order differs from the column order: the two timestamps come
                    // before threadId and cwd. Keep that order if fields change.
                    _result = AgentSessionBinding(_tmpConversationId, _tmpCreatedAt, _tmpUpdatedAt,
                            _tmpThreadId, _tmpCwd)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Removes the thread bindings of conversation argument and returns how many rows were
        // deleted, which is 0 when there were none.
        13 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("DELETE FROM codex_thread_bindings WHERE conversationId = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Archives every unarchived conversation last updated before argument and returns how many
        // were changed.
        14 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // The bound is strict. With argument = 1000, a row updated at 999 is archived and one
            // updated at 1000 is not. Rows that are already archived are excluded, so they are
            // neither rewritten nor counted.
            val _stmt: SQLiteStatement = c.prepare("UPDATE conversations SET isArchived = 1 WHERE isArchived = 0 AND updatedAt < ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Loads a conversation by id, or returns null when no such row exists.
        15 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM conversations WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // Every column is looked up by name because the query uses SELECT *.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfIsArchived: Int = getColumnIndexOrThrow(_stmt, "isArchived")
                val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
                val _columnIndexOfParentConversationId: Int = getColumnIndexOrThrow(_stmt, "parentConversationId")
                val _columnIndexOfParentConversationMode: Int = getColumnIndexOrThrow(_stmt, "parentConversationMode")
                val _columnIndexOfScheduledTaskId: Int = getColumnIndexOrThrow(_stmt, "scheduledTaskId")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                val _columnIndexOfContextSummary: Int = getColumnIndexOrThrow(_stmt, "contextSummary")
                val _columnIndexOfContextSummaryCutoffEntryDbId: Int = getColumnIndexOrThrow(_stmt, "contextSummaryCutoffEntryDbId")
                val _columnIndexOfContextSummaryUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "contextSummaryUpdatedAt")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
                val _columnIndexOfMessageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
                val _columnIndexOfLatestPromptTokens: Int = getColumnIndexOrThrow(_stmt, "latestPromptTokens")
                val _columnIndexOfPromptTokenThreshold: Int = getColumnIndexOrThrow(_stmt, "promptTokenThreshold")
                val _columnIndexOfLatestPromptTokensUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "latestPromptTokensUpdatedAt")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: Conversation?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpMode: String?
                    if (_stmt.isNull(_columnIndexOfMode)) {
                        _tmpMode = null
                    } else {
                        _tmpMode = _stmt.getText(_columnIndexOfMode)
                    }
                    // isArchived and isPinned are stored as integers, and any non-zero value reads
                    // as true.
                    val _tmpIsArchived: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsArchived).toInt()
                    _tmpIsArchived = _tmp != 0
                    val _tmpIsPinned: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
                    _tmpIsPinned = _tmp_1 != 0
                    // The parent id and the context-summary cutoff id are Long?, so a SQL NULL
                    // gives Kotlin null rather than 0.
                    val _tmpParentConversationId: Long?
                    if (_stmt.isNull(_columnIndexOfParentConversationId)) {
                        _tmpParentConversationId = null
                    } else {
                        _tmpParentConversationId = _stmt.getLong(_columnIndexOfParentConversationId)
                    }
                    val _tmpParentConversationMode: String?
                    if (_stmt.isNull(_columnIndexOfParentConversationMode)) {
                        _tmpParentConversationMode = null
                    } else {
                        _tmpParentConversationMode = _stmt.getText(_columnIndexOfParentConversationMode)
                    }
                    val _tmpScheduledTaskId: String?
                    if (_stmt.isNull(_columnIndexOfScheduledTaskId)) {
                        _tmpScheduledTaskId = null
                    } else {
                        _tmpScheduledTaskId = _stmt.getText(_columnIndexOfScheduledTaskId)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_columnIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    }
                    val _tmpContextSummary: String?
                    if (_stmt.isNull(_columnIndexOfContextSummary)) {
                        _tmpContextSummary = null
                    } else {
                        _tmpContextSummary = _stmt.getText(_columnIndexOfContextSummary)
                    }
                    val _tmpContextSummaryCutoffEntryDbId: Long?
                    if (_stmt.isNull(_columnIndexOfContextSummaryCutoffEntryDbId)) {
                        _tmpContextSummaryCutoffEntryDbId = null
                    } else {
                        _tmpContextSummaryCutoffEntryDbId = _stmt.getLong(_columnIndexOfContextSummaryCutoffEntryDbId)
                    }
                    // contextSummaryUpdatedAt is read without a null check, and the clearing
                    // update below relies on it to hold a number it can increment.
                    val _tmpContextSummaryUpdatedAt: Long
                    _tmpContextSummaryUpdatedAt = _stmt.getLong(_columnIndexOfContextSummaryUpdatedAt)
                    val _tmpStatus: Int
                    _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
                    val _tmpLastMessage: String?
                    if (_stmt.isNull(_columnIndexOfLastMessage)) {
                        _tmpLastMessage = null
                    } else {
                        _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
                    }
                    val _tmpMessageCount: Int
                    _tmpMessageCount = _stmt.getLong(_columnIndexOfMessageCount).toInt()
                    val _tmpLatestPromptTokens: Int
                    _tmpLatestPromptTokens = _stmt.getLong(_columnIndexOfLatestPromptTokens).toInt()
                    val _tmpPromptTokenThreshold: Int
                    _tmpPromptTokenThreshold = _stmt.getLong(_columnIndexOfPromptTokenThreshold).toInt()
                    val _tmpLatestPromptTokensUpdatedAt: Long
                    _tmpLatestPromptTokensUpdatedAt =
                            _stmt.getLong(_columnIndexOfLatestPromptTokensUpdatedAt)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The constructor takes 20 values positionally. A new column must be added to
                    // both the lookups above and this argument list in the same position.
                    _result = Conversation(_tmpId, _tmpTitle, _tmpMode, _tmpIsArchived, _tmpIsPinned,
                            _tmpParentConversationId, _tmpParentConversationMode,
                            _tmpScheduledTaskId, _tmpSummary, _tmpContextSummary,
                            _tmpContextSummaryCutoffEntryDbId, _tmpContextSummaryUpdatedAt,
                            _tmpStatus, _tmpLastMessage, _tmpMessageCount, _tmpLatestPromptTokens,
                            _tmpPromptTokenThreshold, _tmpLatestPromptTokensUpdatedAt, _tmpCreatedAt,
                            _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Clears the stored context summary and cutoff of conversation argument and bumps
        // contextSummaryUpdatedAt by one, for example from 41 to 42.
        16 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // The column is incremented rather than set to a time, so every clear raises it by
            // one. An id that matches no row changes nothing.
            val _stmt: SQLiteStatement = c.prepare("UPDATE conversations SET contextSummary = NULL, contextSummaryCutoffEntryDbId = NULL, contextSummaryUpdatedAt = contextSummaryUpdatedAt + 1 WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // The step runs the update. This branch reports no changed-row count and returns
                // Unit.
                _stmt.step()
            } finally {
                _stmt.close()
            }
            Unit
        }
        // Deletes the conversation whose id is argument and returns the number of rows removed,
        // which is 0 or 1 for a unique id.
        17 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("DELETE FROM conversations WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Loads one message by its row id, or returns null when none exists.
        18 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM messages WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: Message?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpMessageId: String?
                    if (_stmt.isNull(_columnIndexOfMessageId)) {
                        _tmpMessageId = null
                    } else {
                        _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    }
                    // type and user are stored as integers and narrowed to Int, keeping the low 32
                    // bits.
                    val _tmpType: Int
                    _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
                    val _tmpUser: Int
                    _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
                    val _tmpContent: String?
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The fields are passed in the same order as the index lookups above.
                    _result = Message(_tmpId, _tmpMessageId, _tmpType, _tmpUser, _tmpContent,
                            _tmpCreatedAt, _tmpUpdatedAt, _stmt.getLong(getColumnIndexOrThrow(_stmt, "conversationId")))
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Deletes the message whose row id is argument and returns how many rows were removed.
        19 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("DELETE FROM messages WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Returns every token usage record created at or after argument, oldest first, in a list
        // that may be empty.
        20 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // The lower bound is inclusive, so a record created exactly at argument is included.
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM token_usage_records WHERE createdAt >= ? ORDER BY createdAt ASC")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
                val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
                val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
                val _columnIndexOfReasoningTokens: Int = getColumnIndexOrThrow(_stmt, "reasoningTokens")
                val _columnIndexOfTextTokens: Int = getColumnIndexOrThrow(_stmt, "textTokens")
                val _columnIndexOfCachedTokens: Int = getColumnIndexOrThrow(_stmt, "cachedTokens")
                val _columnIndexOfCacheCreationTokens: Int = getColumnIndexOrThrow(_stmt, "cacheCreationTokens")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<TokenUsageRecord> = ArrayList<TokenUsageRecord>()
                // Each row becomes one record. The only nullable column is model.
                while (_stmt.step()) {
                    val _item: TokenUsageRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
                    val _tmpModel: String?
                    if (_stmt.isNull(_columnIndexOfModel)) {
                        _tmpModel = null
                    } else {
                        _tmpModel = _stmt.getText(_columnIndexOfModel)
                    }
                    val _tmpPromptTokens: Int
                    _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
                    val _tmpCompletionTokens: Int
                    _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
                    val _tmpReasoningTokens: Int
                    _tmpReasoningTokens = _stmt.getLong(_columnIndexOfReasoningTokens).toInt()
                    val _tmpTextTokens: Int
                    _tmpTextTokens = _stmt.getLong(_columnIndexOfTextTokens).toInt()
                    val _tmpCachedTokens: Int
                    _tmpCachedTokens = _stmt.getLong(_columnIndexOfCachedTokens).toInt()
                    val _tmpCacheCreationTokens: Int
                    _tmpCacheCreationTokens = _stmt.getLong(_columnIndexOfCacheCreationTokens).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    // The token counters are narrowed from Long to Int, and the model stays null
                    // when the column is NULL.
                    _item = TokenUsageRecord(_tmpId, _tmpConversationId, _tmpModel, _tmpPromptTokens,
                            _tmpCompletionTokens, _tmpReasoningTokens, _tmpTextTokens,
                            _tmpCachedTokens, _tmpCacheCreationTokens, _tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Copies a notification state, putting argument in the first copy parameter and the
        // current instant in the third. Instant.toString gives the ISO-8601 form in UTC.
        21 -> {
            (p1 as NaNotificationState).copy(cursor = argument, lastSyncAt = Instant.now().toString(), error = null)
        }
        else -> {
            // Any classId not matched above reaches this branch, so p1 must be a Result here or
            // the cast throws. A successful Result does nothing.
            if ((p1 as Result<*>).isFailure) {
                // The failure is only logged with argument as the identifier. The Result's
                // exception is not rethrown, and nothing is returned to the caller.
                Log.e(
                    "PigeonProxyApiRegistrar",
                    "Failed to remove Dart strong reference with identifier: $argument",
                )
            }
            // Both the failure and success paths end here and return Unit.
            Unit
        }
    }
}
