/*
 * Reads one page of conversations, filtered by archive state and by mode, and maps each row into a
 * Conversation. invoke prepares a single statement on the given connection and binds its seven
 * placeholders in SQL order. It then resolves every column index by name once and steps through
 * the rows to build the list. The statement is closed in finally whether mapping finishes or
 * throws. All inputs are final fields set at construction, so one instance always issues the same
 * query.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import androidx.room.util.SQLiteStatementUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ConversationListQuery implements Function1 {
   /**
    * When true, the first WHERE clause keeps only rows with isArchived = 1, and the second clause
    * passes on this flag alone, so includeArchived has no effect.
    */
   public final boolean archivedOnly;
   /**
    * Only matters when archivedOnly is false: true then lets archived and unarchived rows through
    * alike, false keeps only rows with isArchived = 0.
    */
   public final boolean includeArchived;
   /**
    * Null turns mode filtering off. Otherwise it is compared with the row's mode after 'normal',
    * 'codex', 'acp', 'coding' and '' have all been mapped to 'agent'. So "agent" matches all five
    * of those, while "codex" matches no row, because codex rows are compared as agent.
    */
   public final String mode;
   /**
    * Bound straight into LIMIT and OFFSET. For example, limit 20 with offset 40 returns rows 41 to
    * 60 in the query's ordering.
    */
   public final int limit;
   public final int offset;

   /**
    * The parameter order differs from the field order: limit and offset come first, then mode,
    * then the two flags.
    */
   public ConversationListQuery(int limit, int offset, String mode, boolean archivedOnly,
         boolean includeArchived) {
      this.archivedOnly = archivedOnly;
      this.includeArchived = includeArchived;
      this.mode = mode;
      this.limit = limit;
      this.offset = offset;
   }

   @Override
   public final Object invoke(Object connection) {
      // The flags become 0 or 1 because the SQL tests these placeholders with = 0 and = 1.
      int archivedOnly = this.archivedOnly ? 1 : 0;
      int includeArchived = this.includeArchived ? 1 : 0;
      int limit = this.limit;
      int offset = this.offset;
      SQLiteConnection _connection = (SQLiteConnection) connection;
      // Rows are ordered newest updatedAt first. Ties put non-subagent rows before subagent ones,
      // then newest createdAt, and id ascending settles whatever is left, so paging with offsets
      // follows one fixed order.
      String _sql = "\n        SELECT * FROM conversations\n        WHERE (? = 0 OR isArchived = 1)\n          AND (? = 1 OR ? = 1 OR isArchived = 0)\n          AND (? IS NULL OR CASE WHEN mode IN ('normal','codex','acp','coding','') THEN 'agent' ELSE mode END = ?)\n        ORDER BY updatedAt DESC, CASE WHEN mode = 'subagent' THEN 1 ELSE 0 END,\n                 createdAt DESC, id ASC\n        LIMIT ? OFFSET ?\n    ";
      SQLiteStatement _stmt = _connection.prepare(_sql);

      List<Conversation> _result;
      try {
         int _argIndex = 1;
         // archivedOnly fills two placeholders: the first gates clause one, and the second is the
         // first test in clause two.
         _stmt.bindLong(_argIndex, (long) archivedOnly);
         _argIndex = 2;
         _stmt.bindLong(_argIndex, (long) archivedOnly);
         _argIndex = 3;
         // Placeholder 3 is the includeArchived test in clause two.
         _stmt.bindLong(_argIndex, (long) includeArchived);
         String modeFilter = this.mode;
         // mode fills placeholders 4 and 5 with the same value, so a null mode makes the IS NULL
         // test pass and the comparison is skipped.
         _argIndex = 4;
         if (modeFilter == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindText(_argIndex, modeFilter);
         }

         _argIndex = 5;
         if (modeFilter == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindText(_argIndex, modeFilter);
         }

         _argIndex = 6;
         // Placeholders 6 and 7 are LIMIT and OFFSET, in that order in the SQL.
         _stmt.bindLong(_argIndex, (long) limit);
         _argIndex = 7;
         _stmt.bindLong(_argIndex, (long) offset);
         // Indexes are looked up by name once, before the loop, because the query uses SELECT *.
         // getColumnIndexOrThrow throws if a column is missing from the result, instead of reading
         // the wrong slot.
         int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
         int _cursorIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
         int _cursorIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
         int _cursorIndexOfIsArchived = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "isArchived");
         int _cursorIndexOfIsPinned = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "isPinned");
         int _cursorIndexOfParentConversationId = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "parentConversationId");
         int _cursorIndexOfParentConversationMode = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "parentConversationMode");
         int _cursorIndexOfScheduledTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "scheduledTaskId");
         int _cursorIndexOfSummary = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "summary");
         int _cursorIndexOfContextSummary = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "contextSummary");
         int _cursorIndexOfContextSummaryCutoffEntryDbId = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "contextSummaryCutoffEntryDbId");
         int _cursorIndexOfContextSummaryUpdatedAt = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "contextSummaryUpdatedAt");
         int _cursorIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "status");
         int _cursorIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "lastMessage");
         int _cursorIndexOfMessageCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "messageCount");
         int _cursorIndexOfLatestPromptTokens = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "latestPromptTokens");
         int _cursorIndexOfPromptTokenThreshold = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "promptTokenThreshold");
         int _cursorIndexOfLatestPromptTokensUpdatedAt = SQLiteStatementUtil
               .getColumnIndexOrThrow(_stmt, "latestPromptTokensUpdatedAt");
         int _cursorIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "createdAt");
         int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt,
               "updatedAt");
         // Rows collect here, so a query that matches nothing returns an empty list, not null.
         List<Conversation> rows = (List) (new ArrayList());

         while (true) {
            // step returns false after the last row, and that is the only place the loop exits and
            // assigns _result.
            boolean hasRow = _stmt.step();
            if (!hasRow) {
               _result = (List) rows;
               break;
            }

            long id = _stmt.getLong(_cursorIndexOfId);
            String noTitle = null;
            String title;
            // Nullable text columns are checked with isNull first and left null instead of being
            // read as text.
            if (_stmt.isNull(_cursorIndexOfTitle)) {
               title = noTitle;
            } else {
               title = _stmt.getText(_cursorIndexOfTitle);
            }

            String noText = null;
            String rowMode;
            if (_stmt.isNull(_cursorIndexOfMode)) {
               rowMode = noText;
            } else {
               rowMode = _stmt.getText(_cursorIndexOfMode);
            }

            boolean isArchived;
            // Flags are stored as integers, and any nonzero value counts as true.
            if ((int) _stmt.getLong(_cursorIndexOfIsArchived) != 0) {
               isArchived = true;
            } else {
               isArchived = false;
            }

            boolean isPinned;
            if ((int) _stmt.getLong(_cursorIndexOfIsPinned) != 0) {
               isPinned = true;
            } else {
               isPinned = false;
            }

            Long parentConversationId;
            // Nullable integer columns become a boxed Long that is null for SQL NULL, so a stored
            // 0 stays distinct from an absent value.
            if (_stmt.isNull(_cursorIndexOfParentConversationId)) {
               parentConversationId = null;
            } else {
               parentConversationId = _stmt.getLong(_cursorIndexOfParentConversationId);
            }

            String parentConversationMode;
            if (_stmt.isNull(_cursorIndexOfParentConversationMode)) {
               parentConversationMode = noText;
            } else {
               parentConversationMode = _stmt.getText(_cursorIndexOfParentConversationMode);
            }

            String scheduledTaskId;
            if (_stmt.isNull(_cursorIndexOfScheduledTaskId)) {
               scheduledTaskId = noText;
            } else {
               scheduledTaskId = _stmt.getText(_cursorIndexOfScheduledTaskId);
            }

            String summary;
            if (_stmt.isNull(_cursorIndexOfSummary)) {
               summary = noText;
            } else {
               summary = _stmt.getText(_cursorIndexOfSummary);
            }

            String contextSummary;
            if (_stmt.isNull(_cursorIndexOfContextSummary)) {
               contextSummary = noText;
            } else {
               contextSummary = _stmt.getText(_cursorIndexOfContextSummary);
            }

            Long contextSummaryCutoffEntryDbId;
            if (_stmt
                  .isNull(_cursorIndexOfContextSummaryCutoffEntryDbId)) {
               contextSummaryCutoffEntryDbId = null;
            } else {
               contextSummaryCutoffEntryDbId = _stmt
                     .getLong(_cursorIndexOfContextSummaryCutoffEntryDbId);
            }

            long contextSummaryUpdatedAt = _stmt
                  .getLong(_cursorIndexOfContextSummaryUpdatedAt);
            // Casting to int keeps only the low 32 bits of the stored integer; the same holds for
            // messageCount and the token counts below.
            int status = (int) _stmt.getLong(_cursorIndexOfStatus);
            String lastMessage;
            if (_stmt.isNull(_cursorIndexOfLastMessage)) {
               lastMessage = noText;
            } else {
               lastMessage = _stmt.getText(_cursorIndexOfLastMessage);
            }

            int messageCount = (int) _stmt.getLong(_cursorIndexOfMessageCount);
            int latestPromptTokens = (int) _stmt
                  .getLong(_cursorIndexOfLatestPromptTokens);
            int promptTokenThreshold = (int) _stmt
                  .getLong(_cursorIndexOfPromptTokenThreshold);
            long latestPromptTokensUpdatedAt = _stmt
                  .getLong(_cursorIndexOfLatestPromptTokensUpdatedAt);
            long createdAt = _stmt.getLong(_cursorIndexOfCreatedAt);
            long updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
            ((List)rows).add(new Conversation(id, title, rowMode, isArchived,
                  isPinned, parentConversationId, parentConversationMode, scheduledTaskId, summary, contextSummary, contextSummaryCutoffEntryDbId,
                  contextSummaryUpdatedAt, status, lastMessage, messageCount, latestPromptTokens, promptTokenThreshold,
                  latestPromptTokensUpdatedAt, createdAt, updatedAt));
         }
      } finally {
         // Closed in finally so the statement is released even if a column lookup or the
         // Conversation constructor throws.
         _stmt.close();
      }

      return _result;
   }
}
