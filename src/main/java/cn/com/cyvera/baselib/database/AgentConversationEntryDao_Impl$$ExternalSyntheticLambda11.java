/*
 * Runs one caller-supplied write statement on a SQLite connection and reports how many rows it
 * changed. Slot 1 gets the conversation id. The first string list fills the slots from 2 on, and
 * the second list starts at firstCount + 2, so firstCount has to equal the first list's size for
 * the two runs to sit side by side. Null strings are bound as SQL NULL. The statement is closed in
 * every case, including when a bind or the step throws.
 */
package cn.com.cyvera.baselib.database;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda11 implements Function1 {
    public final String f$0;
    public final long f$1;
    public final List f$2;
    public final int f$3;
    public final List f$4;

    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda11(String sql, long conversationId, List firstValues, int firstCount, List secondValues) {
        this.f$0 = sql;
        this.f$1 = conversationId;
        this.f$2 = firstValues;
        this.f$3 = firstCount;
        this.f$4 = secondValues;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String sql = this.f$0;
        long conversationId = this.f$1;
        List firstValues = this.f$2;
        int firstCount = this.f$3;
        List secondValues = this.f$4;
        SQLiteConnection connection = (SQLiteConnection) obj;
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindLong(1, conversationId);
            Iterator it = firstValues.iterator();
            int index = 2;
            while (it.hasNext()) {
                String value = (String) it.next();
                if (value == null) {
                    statement.bindNull(index);
                } else {
                    statement.bindText(index, value);
                }
                index++;
            }
            // The second list is bound right after the first one.
            Iterator it2 = secondValues.iterator();
            // With firstCount 3 the first list takes slots 2 to 4 and this list begins at slot 5.
            int secondIndex = firstCount + 2;
            while (it2.hasNext()) {
                String value = (String) it2.next();
                if (value == null) {
                    statement.bindNull(secondIndex);
                } else {
                    statement.bindText(secondIndex, value);
                }
                secondIndex++;
            }
            statement.step();
            // step() runs the write once. The count comes from
            // SQLiteConnectionUtil.getTotalChangedRows on the same connection and is read before
            // the statement is closed.
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(connection));
        } finally {
            statement.close();
        }
    }
}
