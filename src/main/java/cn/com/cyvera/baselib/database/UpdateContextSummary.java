/*
 * Replaces a conversation's context summary and cutoff entry id under an optimistic check, and
 * returns the changed-row count as the function result. The caller passes the
 * contextSummaryUpdatedAt it read earlier, and the write applies only if the stored value still
 * equals it exactly.
 */
package cn.com.cyvera.baselib.database;

import androidx.room.util.SQLiteConnectionUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

public final class UpdateContextSummary implements Function1 {
   public final String summary;
   public final long cutoffEntryDbId;
   public final long updatedAt;
   public final long conversationId;
   /**
    * Compared by equality with the stored contextSummaryUpdatedAt; any other stored value leaves
    * the row unchanged.
    */
   public final long expectedContextSummaryUpdatedAt;

   public UpdateContextSummary(String summary, long cutoffEntryDbId, long updatedAt, long conversationId, long expectedContextSummaryUpdatedAt) {
      this.summary = summary;
      this.cutoffEntryDbId = cutoffEntryDbId;
      this.updatedAt = updatedAt;
      this.conversationId = conversationId;
      this.expectedContextSummaryUpdatedAt = expectedContextSummaryUpdatedAt;
   }

   @Override
   public final Object invoke(Object connection) {
      long cutoffEntryDbId = this.cutoffEntryDbId;
      long updatedAt = this.updatedAt;
      long conversationId = this.conversationId;
      long expectedContextSummaryUpdatedAt = this.expectedContextSummaryUpdatedAt;
      SQLiteConnection _connection = (SQLiteConnection) connection;
      // The new contextSummaryUpdatedAt is at least the old value plus 1, so it changes even when
      // updatedAt is not newer. For example, stored 100 with updatedAt 90 becomes 101, and a
      // second writer still holding 100 then fails the check. updatedAt itself only moves forward.
      String _sql = "UPDATE conversations SET contextSummary = ?, contextSummaryCutoffEntryDbId = ?, contextSummaryUpdatedAt = MAX(contextSummaryUpdatedAt + 1, ?), updatedAt = MAX(updatedAt, ?) WHERE id = ? AND contextSummaryUpdatedAt = ?";
      SQLiteStatement _stmt = _connection.prepare(_sql);

      int changedRows;
      try {
         String summary = this.summary;
         int _argIndex = 1;
         // A null summary binds SQL NULL and clears the stored summary.
         if (summary == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindText(_argIndex, summary);
         }

         _argIndex = 2;
         _stmt.bindLong(_argIndex, cutoffEntryDbId);
         _argIndex = 3;
         _stmt.bindLong(_argIndex, updatedAt);
         _argIndex = 4;
         _stmt.bindLong(_argIndex, updatedAt);
         _argIndex = 5;
         _stmt.bindLong(_argIndex, conversationId);
         _argIndex = 6;
         _stmt.bindLong(_argIndex, expectedContextSummaryUpdatedAt);
         _stmt.step();
         // The optimistic check on contextSummaryUpdatedAt makes this 0 when another write came first
         changedRows = SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }

      // The int count is boxed as the returned Object. It is 1 when the write applied, and 0 when
      // the check failed or no row has this id.
      return changedRows;
   }
}
