package cn.com.cyvera.baselib.database;

import androidx.emoji2.text.EmojiProcessor;
import androidx.sqlite.SQLiteConnection;
import androidx.work.impl.model.WorkSpecDao_Impl$2;
import androidx.work.impl.model.WorkTagDao_Impl$1;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Callback run on an open SQLite connection to write one message. classId picks the operation, and
 * the processor only carries the two adapters read out in invoke.
 */
public final class MessageWriteAction implements Function1 {
    public final EmojiProcessor processor;
    public final Message message;
    public final int classId;
    public MessageWriteAction(EmojiProcessor emojiProcessor, Message message, int i) {
        this.classId= i;
        this.processor=emojiProcessor;
        this.message=message;
    }
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.classId;
        Message message = this.message;
        EmojiProcessor emojiProcessor = this.processor;
        SQLiteConnection _connection = (SQLiteConnection) obj;
        // 0 inserts the message and returns its row id; any other id hands it to the second adapter
        switch (i) {
            case 0:
                // The casts assume mMetadataRepo holds the insert adapter and mGlyphChecker the
                // other one; any other type throws ClassCastException.
                return ((WorkTagDao_Impl$1) emojiProcessor.mMetadataRepo).insertAndReturnId(_connection, message);
            default:
                 ((WorkSpecDao_Impl$2) emojiProcessor.mGlyphChecker).handle(_connection, message);
                 return Unit.INSTANCE;
        }
    }
}
