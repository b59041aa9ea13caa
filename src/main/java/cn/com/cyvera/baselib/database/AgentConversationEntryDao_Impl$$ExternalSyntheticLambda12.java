/*
 * Runs a caller-supplied query and turns its first column into a Boolean. Slots are filled in a
 * fixed order: the conversation id at 1, the first string list from 2, the second list from
 * firstCount + 2, then one long right after the second list. The counts therefore have to match
 * the list sizes, or later values land on the wrong slot. Only the first result row is read.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda12 implements Function1 {
    public final String f$0;
    public final long f$1;
    public final List f$2;
    public final int f$3;
    public final List f$4;
    public final int f$5;
    public final long f$6;

    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda12(String sql, long conversationId, List firstValues, int firstCount, List secondValues, int secondCount, long lastValue) {
        this.f$0 = sql;
        this.f$1 = conversationId;
        this.f$2 = firstValues;
        this.f$3 = firstCount;
        this.f$4 = secondValues;
        this.f$5 = secondCount;
        this.f$6 = lastValue;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String sql = this.f$0;
        long conversationId = this.f$1;
        List firstValues = this.f$2;
        int firstCount = this.f$3;
        List secondValues = this.f$4;
        int secondCount = this.f$5;
        long lastValue = this.f$6;
        SQLiteStatement statement = ((SQLiteConnection) obj).prepare(sql);
        try {
            // Stays null when the column is SQL NULL, so the method then returns null rather than
            // false.
            Integer num = null;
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
            int secondIndex = firstCount + 2;
            Iterator it2 = secondValues.iterator();
            while (it2.hasNext()) {
                String value = (String) it2.next();
                if (value == null) {
                    statement.bindNull(secondIndex);
                } else {
                    statement.bindText(secondIndex, value);
                }
                secondIndex++;
            }
            // With firstCount 3 and secondCount 2 the slots are: id at 1, the first list at 2 to
            // 4, the second list at 5 and 6, and this value at 3 + 2 + 2 = 7.
            statement.bindLong(firstCount + 2 + secondCount, lastValue);
            if (statement.step()) {
                if (!statement.isNull(0)) {
                    num = Integer.valueOf((int) statement.getLong(0));
                }
                if (num != null) {
                    // Any non-zero value counts as true, so 1 and 5 both give TRUE and only 0
                    // gives FALSE.
                    return Boolean.valueOf(num.intValue() != 0);
                }
                return null;
            }
            // No row at all also yields null, the same result as a NULL column.
            return null;
        } finally {
            statement.close();
        }
    }
}
