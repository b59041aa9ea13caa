/*
 * Wraps one write of a Message through a MessageDao_Impl as a function of a connection. classId
 * picks the path: 0 inserts through the DAO's insert adapter and returns its row id, any other
 * value passes the message to the update adapter and returns Unit.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MessageWriteAction implements Function1 {
    public final MessageDao_Impl processor;
    public final Message message;
    public final int classId;
    /**
     * The third argument becomes classId and picks the branch in invoke.
     */
    public MessageWriteAction(MessageDao_Impl emojiProcessor, Message message, int i) {
        this.classId= i;
        this.processor=emojiProcessor;
        this.message=message;
    }
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.classId;
        Message message = this.message;
        MessageDao_Impl emojiProcessor = this.processor;
        SQLiteConnection _connection = (SQLiteConnection) obj;
        // 0 inserts the message and returns its row id; any other id hands it to the second adapter
        switch (i) {
            case 0:
                // The value from insertAndReturnId is the function's result, so the caller
                // receives the row id.
                return emojiProcessor.__insertAdapterOfMessage.insertAndReturnId(_connection, message);
            default:
                 emojiProcessor.__updateAdapterOfMessage.handle(_connection, message);
                 return Unit.INSTANCE;
        }
    }
}
