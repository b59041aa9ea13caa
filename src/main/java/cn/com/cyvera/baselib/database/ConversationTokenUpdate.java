/*
 * Writes one token figure onto a conversation row, with operation choosing which one, and returns
 * Unit. Both branches move updatedAt only forward through MAX(updatedAt, ?), so an older timestamp
 * never lowers it.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ConversationTokenUpdate implements Function1 {
   // 0 updates the latest prompt tokens, anything else the prompt token threshold
   public final int operation;
   public final int tokens;
   public final long updatedAt;
   public final long conversationId;

   /**
    * Parameters arrive as tokens, operation, updatedAt, conversationId, which is not the field
    * order.
    */
   public ConversationTokenUpdate(int tokens, int operation, long updatedAt, long conversationId) {
      this.operation = operation;
      this.tokens = tokens;
      this.updatedAt = updatedAt;
      this.conversationId = conversationId;
   }

   @Override
   public final Object invoke(Object connection) {
      switch (operation) {
         case 0:
            long updatedAt = this.updatedAt;
            int tokens = this.tokens;
            long conversationId = this.conversationId;
            SQLiteConnection _connection = (SQLiteConnection) connection;
            // The guard drops out-of-order writes. With a stored latestPromptTokensUpdatedAt of
            // 500, a call stamped 400 changes nothing, while one stamped 500 or 600 overwrites it.
            // Equal stamps still apply, so the later of two same-time calls wins.
            String _sql = "UPDATE conversations SET latestPromptTokens = ?, latestPromptTokensUpdatedAt = ?, updatedAt = MAX(updatedAt, ?) WHERE id = ? AND latestPromptTokensUpdatedAt <= ?";
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
               int _argIndex = 1;
               _stmt.bindLong(_argIndex, (long) tokens);
               _argIndex = 2;
               // The same timestamp fills three placeholders: the new stamp, the MAX floor for
               // updatedAt, and the guard.
               _stmt.bindLong(_argIndex, updatedAt);
               _argIndex = 3;
               _stmt.bindLong(_argIndex, updatedAt);
               _argIndex = 4;
               _stmt.bindLong(_argIndex, conversationId);
               _argIndex = 5;
               _stmt.bindLong(_argIndex, updatedAt);
               // The changed-row count is not read, so the caller cannot tell a write that the
               // guard dropped from one that applied.
               _stmt.step();
               return Unit.INSTANCE;
            } finally {
               _stmt.close();
            }

         default:
            updatedAt = this.updatedAt;
            tokens = this.tokens;
            conversationId = this.conversationId;
            _connection = (SQLiteConnection) connection;
            // The threshold write has no timestamp guard, so the last call to run wins.
            _sql = "UPDATE conversations SET promptTokenThreshold = ?, updatedAt = MAX(updatedAt, ?) WHERE id = ?";
            _stmt = _connection.prepare(_sql);

            try {
               int _argIndex = 1;
               _stmt.bindLong(_argIndex, (long) tokens);
               _argIndex = 2;
               _stmt.bindLong(_argIndex, updatedAt);
               _argIndex = 3;
               _stmt.bindLong(_argIndex, conversationId);
               _stmt.step();
               return Unit.INSTANCE;
            } finally {
               _stmt.close();
            }
      }
   }
}
