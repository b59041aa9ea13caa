/*
 * Serves two jobs picked by $r8$classId. With 0 it hands a Continuation to the DAO's
 * threadEntriesAsc for the conversation and mode it holds. With 1 it reads a single
 * non-'stream_event' entry by conversation, mode and entryId through a connection, and returns it
 * as an AgentConversationEntrySlice, or null if no row matches. The constructor used fixes the
 * branch, and the caller must pass the matching argument type, because each branch casts obj
 * without checking.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;


import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Holds two unrelated behaviours chosen by $r8$classId. f$0 holds an AgentConversationEntryDao for 0 and the entry id
 * String otherwise, which is why it is typed Object.
 */
public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda5 implements Function1 {
    public final int $r8$classId;
    public final long f$1;
    public final String f$2;
    public final Object f$0;

    /**
     * Selects the lookup branch; entryId is stored in f$0 and cast back to String when invoked.
     */
    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda5(long conversationId, String conversationMode, String entryId) {
        this.$r8$classId = 1;
        this.f$1 = conversationId;
        this.f$2 = conversationMode;
        this.f$0 = entryId;
    }

    /**
     * Selects the threadEntriesAsc branch; f$2 here holds the mode passed on to that call.
     */
    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda5(AgentConversationEntryDao api, long conversationId, String conversationMode) {
        this.$r8$classId = 0;
        this.f$0 = api;
        this.f$1 = conversationId;
        this.f$2 = conversationMode;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        AgentConversationEntrySlice agentConversationEntrySlice;
        switch (this.$r8$classId) {
            case 0:
                // Here the argument is a Continuation, not a connection. It goes straight to
                // the DAO's own threadEntriesAsc, the body the transaction wraps.
                return ((AgentConversationEntryDao) this.f$0).threadEntriesAsc(this.f$1, this.f$2, (Continuation) obj);
            default:
                long conversationId = this.f$1;
                String conversationMode = this.f$2;
                String entryId = (String) this.f$0;
                // As in the paged queries, a summary or payloadJson over 32768 bytes is returned
                // as '', while columns 10 and 11 still give the full byte lengths.
                SQLiteStatement statement = ((SQLiteConnection) obj).prepare("\n        SELECT id, conversationId, conversationMode, entryId, entryType, status,\n            CASE WHEN length(CAST(summary AS BLOB)) > 32768 THEN '' ELSE summary END AS summary,\n            CASE WHEN length(CAST(payloadJson AS BLOB)) > 32768 THEN '' ELSE payloadJson END AS payloadJson,\n            createdAt, updatedAt,\n            length(CAST(summary AS BLOB)) AS summaryBytes,\n            length(CAST(payloadJson AS BLOB)) AS payloadBytes FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND conversationMode = ?\n          AND entryId = ?\n          AND entryType != 'stream_event'\n        LIMIT 1\n        ");
                try {
                    statement.bindLong(1, conversationId);
                    if (conversationMode == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindText(2, conversationMode);
                    }
                    // A null mode or entryId binds SQL NULL, and an equality with NULL is never
                    // true, so the lookup then returns null.
                    if (entryId == null) {
                        statement.bindNull(3);
                    } else {
                        statement.bindText(3, entryId);
                    }
                    // Because of LIMIT 1 there is at most one step, and any further matches are
                    // left unread.
                    if (statement.step()) {
                        long summaryBytes = statement.getLong(10);
                        long payloadBytes = statement.getLong(11);
                        AgentConversationEntry agentConversationEntry = new AgentConversationEntry(statement.getLong(0), statement.getLong(1), statement.isNull(2) ? null : statement.getText(2), statement.isNull(3) ? null : statement.getText(3), statement.isNull(4) ? null : statement.getText(4), statement.isNull(5) ? null : statement.getText(5), statement.isNull(6) ? null : statement.getText(6), statement.isNull(7) ? null : statement.getText(7), statement.getLong(8), statement.getLong(9));
                        agentConversationEntrySlice = new AgentConversationEntrySlice(agentConversationEntry, summaryBytes, payloadBytes);
                    } else {
                        agentConversationEntrySlice = null;
                    }
                    // The finally block closes the statement after this value is chosen, whether a
                    // row was found or not.
                    return agentConversationEntrySlice;
                } finally {
                    statement.close();
                }
        }
    }
}
