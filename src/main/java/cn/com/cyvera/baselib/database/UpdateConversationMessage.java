/*
 * Records message activity on one conversation and returns Unit. It sets updatedAt and
 * messageCount outright and replaces lastMessage only when a new one is given.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UpdateConversationMessage implements Function1 {
   public final long updatedAt;
   public final int messageCount;
   public final String lastMessage;
   public final long conversationId;

   /**
    * The parameter order is updatedAt, lastMessage, conversationId, messageCount, which differs
    * from the field order.
    */
   public UpdateConversationMessage(long updatedAt, String lastMessage, long conversationId,
         int messageCount) {
      this.updatedAt = updatedAt;
      this.messageCount = messageCount;
      this.lastMessage = lastMessage;
      this.conversationId = conversationId;
   }

   @Override
   public final Object invoke(Object connection) {
      long updatedAt = this.updatedAt;
      int messageCount = this.messageCount;
      long conversationId = this.conversationId;
      SQLiteConnection _connection = (SQLiteConnection) connection;
      // Unlike the token and summary writes, updatedAt is assigned as given rather than through
      // MAX, and messageCount is stored as a total, not added to.
      String _sql = "UPDATE conversations SET updatedAt = ?, messageCount = ?, lastMessage = COALESCE(?, lastMessage) WHERE id = ?";
      SQLiteStatement _stmt = _connection.prepare(_sql);

      Unit result;
      try {
         int _argIndex = 1;
         _stmt.bindLong(_argIndex, updatedAt);
         _argIndex = 2;
         _stmt.bindLong(_argIndex, (long) messageCount);
         String lastMessage = this.lastMessage;
         _argIndex = 3;
         // Null binds SQL NULL, so COALESCE keeps the stored lastMessage. An empty string is not
         // null and does overwrite it.
         if (lastMessage == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindText(_argIndex, lastMessage);
         }

         _argIndex = 4;
         _stmt.bindLong(_argIndex, conversationId);
         // If no row has this id, nothing changes and Unit is still returned.
         _stmt.step();
         result = Unit.INSTANCE;
      } finally {
         _stmt.close();
      }

      return result;
   }
}
