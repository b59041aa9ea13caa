/*
 * Loads one page of entries for a conversation and mode, newest first, and leaves out
 * 'stream_event' rows. Each row becomes an AgentConversationEntrySlice that pairs the entry with
 * the byte lengths of its summary and payloadJson. Texts longer than 32768 bytes come back as ''
 * while their lengths are still reported, so a reader can tell a withheld text from an empty one.
 * Nine slots are bound, several of them twice because the SQL repeats the value.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda16 implements Function1 {
    public final long f$0;
    public final String f$1;
    public final long f$2;
    public final int f$3;
    public final int f$4;

    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda16(long conversationId, String conversationMode, long afterId, int limit, int offset) {
        this.f$0 = conversationId;
        this.f$1 = conversationMode;
        this.f$2 = afterId;
        this.f$3 = limit;
        this.f$4 = offset;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        long conversationId = this.f$0;
        String conversationMode = this.f$1;
        long afterId = this.f$2;
        int limit = this.f$3;
        int offset = this.f$4;
        SQLiteStatement statement = ((SQLiteConnection) obj).prepare("\n        SELECT id, conversationId, conversationMode, entryId, entryType, status,\n            CASE WHEN length(CAST(summary AS BLOB)) > 32768 THEN '' ELSE summary END AS summary,\n            CASE WHEN length(CAST(payloadJson AS BLOB)) > 32768 THEN '' ELSE payloadJson END AS payloadJson,\n            createdAt, updatedAt,\n            length(CAST(summary AS BLOB)) AS summaryBytes,\n            length(CAST(payloadJson AS BLOB)) AS payloadBytes FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND conversationMode = ?\n          AND entryType != 'stream_event'\n          AND id > ?\n          AND (? = 0 OR NOT EXISTS (\n            SELECT 1 FROM agent_conversation_entries AS preferred\n            WHERE preferred.conversationId = ?\n              AND preferred.entryId = agent_conversation_entries.entryId\n              AND preferred.entryType != 'stream_event'\n              AND ((? = 'codex' AND preferred.conversationMode = 'agent')\n                OR (? = 'normal' AND preferred.conversationMode IN ('agent', 'codex')))\n          ))\n        ORDER BY createdAt DESC, id DESC\n        LIMIT ? OFFSET ?\n        ");
        try {
            statement.bindLong(1, conversationId);
            // A null mode binds SQL NULL, and conversationMode = NULL is never true, so the query
            // then returns an empty list.
            if (conversationMode == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, conversationMode);
            }
            statement.bindLong(3, afterId);
            // The same afterId also drives the (? = 0 OR ...) test. With afterId 0 every matching
            // entry is kept. With any other value an entry is dropped when its entryId also exists
            // in a preferred mode: 'agent' over 'codex', and 'agent' or 'codex' over 'normal'.
            statement.bindLong(4, afterId);
            statement.bindLong(5, conversationId);
            if (conversationMode == null) {
                statement.bindNull(6);
            } else {
                // Slots 6 and 7 both carry the mode, one for each branch of the preferred-mode
                // test.
                statement.bindText(6, conversationMode);
            }
            if (conversationMode == null) {
                statement.bindNull(7);
            } else {
                statement.bindText(7, conversationMode);
            }
            statement.bindLong(8, limit);
            // For example, limit 20 with offset 40 returns the third page of twenty rows, ordered
            // by createdAt and then id, both descending.
            statement.bindLong(9, offset);
            ArrayList arrayList = new ArrayList();
            while (statement.step()) {
                // Columns 10 and 11 hold the byte lengths. A length above 32768 together with ''
                // in column 6 or 7 marks a withheld text.
                long summaryBytes = statement.getLong(10);
                long payloadBytes = statement.getLong(11);
                arrayList.add(new AgentConversationEntrySlice(new AgentConversationEntry(statement.getLong(0), statement.getLong(1), statement.isNull(2) ? null : statement.getText(2), statement.isNull(3) ? null : statement.getText(3), statement.isNull(4) ? null : statement.getText(4), statement.isNull(5) ? null : statement.getText(5), statement.isNull(6) ? null : statement.getText(6), statement.isNull(7) ? null : statement.getText(7), statement.getLong(8), statement.getLong(9)), summaryBytes, payloadBytes));
            }
            return arrayList;
        } finally {
            statement.close();
        }
    }
}
