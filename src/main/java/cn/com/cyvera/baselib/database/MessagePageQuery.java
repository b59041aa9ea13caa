/*
 * Runs one page of the messages table on a connection passed to invoke and returns the rows as a
 * List of Message, newest createdAt first. The constructor fixes the page size and how many rows
 * to skip. invoke prepares the statement, binds both values, looks up each column index, then maps
 * row by row. The statement is closed in finally, so the same object can be invoked again on any
 * connection.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import androidx.room.util.SQLiteStatementUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class MessagePageQuery implements Function1 {
    public final int offset;
    public final int limit;
    /**
     * The first argument is the page size and the second the rows to skip, so (20, 40) returns the
     * 41st to 60th newest messages.
     */
    public MessagePageQuery(int i, int i2) {
        this.limit=i;
        this.offset=i2;
    }
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(final Object obj) {
        final SQLiteConnection _connection = (SQLiteConnection) obj;
        final int limit = this.limit;
        final int offset = this.offset;
        final String sql = "SELECT * FROM messages ORDER BY createdAt DESC LIMIT ? OFFSET ?";
        SQLiteStatement _stmt = _connection.prepare(sql);
        try {
            // Placeholders are 1-based and follow their order in the SQL, LIMIT then OFFSET;
            // swapping the two binds would return the wrong page.
            _stmt.bindLong(1, limit);
            _stmt.bindLong(2, offset);
            // Indices are resolved once before stepping; getColumnIndexOrThrow throws if the
            // result lacks a column, so a schema mismatch fails before any row is read.
            int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexOfMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageId");
            int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
            int _columnIndexOfUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user");
            int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
            int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
            int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
            int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
            List<Message> _result = new ArrayList<Message>();
            // Each step moves to the next row; a page past the end gives an empty list, never
            // null.
            while (_stmt.step()) {
                final Message _item;
                final long _tmpId;
                _tmpId = _stmt.getLong(_columnIndexOfId);
                final String _tmpMessageId;
                // messageId and content are the only columns checked for NULL; type and user are
                // read as long and narrowed to int.
                if (_stmt.isNull(_columnIndexOfMessageId)) {
                    _tmpMessageId = null;
                } else {
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId);
                }
                final int _tmpType;
                _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                final int _tmpUser;
                _tmpUser = (int) (_stmt.getLong(_columnIndexOfUser));
                final String _tmpContent;
                if (_stmt.isNull(_columnIndexOfContent)) {
                    _tmpContent = null;
                } else {
                    _tmpContent = _stmt.getText(_columnIndexOfContent);
                }
                final long _tmpCreatedAt;
                _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
                final long _tmpUpdatedAt;
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
                _item = new Message(_tmpId,_tmpMessageId,_tmpType,_tmpUser,_tmpContent,_tmpCreatedAt,_tmpUpdatedAt,_stmt.getLong(_columnIndexOfConversationId));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even when a column lookup or read throws, so the statement never outlives the
            // call.
            _stmt.close();
        }
    }
}
