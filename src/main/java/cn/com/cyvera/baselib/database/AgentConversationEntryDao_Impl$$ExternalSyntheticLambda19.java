/*
 * Runs a caller-supplied paged query whose rows have the same twelve-column layout as the fixed
 * entry page query, and wraps each row in an AgentConversationEntrySlice. The conversation id and
 * the string list are each bound twice: the list first follows slot 1 and then follows a second
 * copy of the id. Limit and offset go last. valueCount has to equal the list size, since every
 * slot after the first list is computed from it. Null strings are bound as SQL NULL.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda19 implements Function1 {
    public final String f$0;
    public final long f$1;
    public final List f$2;
    public final int f$3;
    public final int f$4;
    public final int f$5;

    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda19(String sql, long conversationId, List values, int valueCount, int limit, int offset) {
        this.f$0 = sql;
        this.f$1 = conversationId;
        this.f$2 = values;
        this.f$3 = valueCount;
        this.f$4 = limit;
        this.f$5 = offset;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String sql = this.f$0;
        long conversationId = this.f$1;
        List values = this.f$2;
        int valueCount = this.f$3;
        int limit = this.f$4;
        int offset = this.f$5;
        SQLiteStatement statement = ((SQLiteConnection) obj).prepare(sql);
        try {
            statement.bindLong(1, conversationId);
            Iterator it = values.iterator();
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
            // The id and the value list are bound a second time for the subquery.
            statement.bindLong(valueCount + 2, conversationId);
            int secondIndex = valueCount + 3;
            for (Object item : values) {
                String value = (String) item;
                if (value == null) {
                    statement.bindNull(secondIndex);
                } else {
                    statement.bindText(secondIndex, value);
                }
                secondIndex++;
            }
            // With valueCount 2 the slots are: id at 1, the list at 2 and 3, the id again at 4,
            // the list again at 5 and 6, limit at 2 + 3 + 2 = 7 and offset at 2 + 4 + 2 = 8.
            statement.bindLong(valueCount + 3 + valueCount, limit);
            statement.bindLong(valueCount + 4 + valueCount, offset);
            ArrayList arrayList = new ArrayList();
            while (statement.step()) {
                // Columns 0 to 9 fill the entry in order, with 2 to 7 read as nullable text, and
                // columns 10 and 11 become summaryBytes and payloadBytes. The SQL must list its
                // columns in exactly this order.
                arrayList.add(new AgentConversationEntrySlice(new AgentConversationEntry(statement.getLong(0), statement.getLong(1), statement.isNull(2) ? null : statement.getText(2), statement.isNull(3) ? null : statement.getText(3), statement.isNull(4) ? null : statement.getText(4), statement.isNull(5) ? null : statement.getText(5), statement.isNull(6) ? null : statement.getText(6), statement.isNull(7) ? null : statement.getText(7), statement.getLong(8), statement.getLong(9)), statement.getLong(10), statement.getLong(11)));
            }
            // An empty list means no row matched; the result is never null.
            return arrayList;
        } finally {
            statement.close();
        }
    }
}
