/*
 * Reads one piece of an entry's summary or payloadJson by row id, at most 32768 bytes long.
 * Casting the column to BLOB makes substr count bytes instead of characters, so a multi-byte text
 * can be cut mid-character. The start is 1-based as in SQLite: 1 returns bytes 1 to 32768, and
 * 32769 returns the next piece. The result is null when no row has the id or the chosen column is
 * NULL.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda14 implements Function1 {
    public final boolean f$0;
    public final long f$1;
    public final long f$2;

    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda14(long start, long id, boolean fromSummary) {
        this.f$0 = fromSummary;
        this.f$1 = start;
        this.f$2 = id;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        boolean fromSummary = this.f$0;
        long start = this.f$1;
        long id = this.f$2;
        SQLiteStatement statement = ((SQLiteConnection) obj).prepare("SELECT substr(CASE WHEN ? THEN CAST(summary AS BLOB) ELSE CAST(payloadJson AS BLOB) END, ?, 32768) FROM agent_conversation_entries WHERE id = ?");
        try {
            // The flag goes in as 1 or 0 because the CASE tests it as an integer truth value.
            statement.bindLong(1, fromSummary ? 1L : 0L);
            statement.bindLong(2, start);
            statement.bindLong(3, id);
            if (statement.step()) {
                if (!statement.isNull(0)) {
                    return statement.getBlob(0);
                }
                return null;
            }
            return null;
        } finally {
            statement.close();
        }
    }
}
