package cn.com.cyvera.baselib.database;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda18 implements Function1 {
    public final String f$0;
    public final String f$1;
    public final long f$2;
    public final long f$3;
    public final long f$4;

    /**
     * The constructor takes its arguments in a different order from the fields.
     */
    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda18(long updatedAt, long id, long expectedUpdatedAt, String status, String summary) {
        this.f$0 = status;
        this.f$1 = summary;
        this.f$2 = updatedAt;
        this.f$3 = id;
        this.f$4 = expectedUpdatedAt;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String status = this.f$0;
        String summary = this.f$1;
        long updatedAt = this.f$2;
        long id = this.f$3;
        long expectedUpdatedAt = this.f$4;
        SQLiteConnection connection = (SQLiteConnection) obj;
        // Acts as a compare-and-set. The row changes only while it is a 'running' 'tool_event'
        // whose updatedAt still equals expectedUpdatedAt. A result of 0 means the row was no
        // longer in that state. A non-blank summary is kept; a NULL one goes through ifnull, because
        // trim(NULL) is never equal to ''.
        SQLiteStatement statement = connection.prepare("UPDATE agent_conversation_entries SET status = ?,\n        summary = CASE WHEN trim(ifnull(summary, '')) = '' THEN ? ELSE summary END,\n        updatedAt = ? WHERE id = ? AND entryType = 'tool_event' AND status = 'running'\n        AND updatedAt = ?");
        try {
            if (status == null) {
                statement.bindNull(1);
            } else {
                statement.bindText(1, status);
            }
            if (summary == null) {
                statement.bindNull(2);
            } else {
                statement.bindText(2, summary);
            }
            statement.bindLong(3, updatedAt);
            statement.bindLong(4, id);
            statement.bindLong(5, expectedUpdatedAt);
            statement.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(connection));
        } finally {
            statement.close();
        }
    }
}
