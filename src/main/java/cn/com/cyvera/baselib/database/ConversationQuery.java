/*
 * Runs one of three read queries, chosen by operation, that share the two long inputs key and
 * bound, and returns the mapped rows as a List. Operation 0 treats key and bound as a half-open
 * createdAt window for per-message conversation activity. Operation 1 treats key as a conversation
 * id and bound as the id after which tool event entries are read. Any other value treats them as
 * the window for token usage grouped into weeks. Each branch prepares its statement, binds it,
 * steps until no rows remain and closes it in finally.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import androidx.room.util.SQLiteStatementUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ConversationQuery implements Function1 {
   // 0: conversation activity rows, 1: tool event entry headers, otherwise weekly token usage buckets
   public final int operation;
   /**
    * Holds the window start for operation 0 and the default branch, and the conversation id for
    * operation 1.
    */
   public final long key;
   /**
    * Holds the exclusive createdAt end for operation 0 and the default branch, and the exclusive
    * lower entry id for operation 1.
    */
   public final long bound;

   public ConversationQuery(int operation, long key, long bound) {
      this.operation = operation;
      this.key = key;
      this.bound = bound;
   }

   @Override
   public final Object invoke(Object connection) {
      int operation = this.operation;
      long bound = this.bound;
      long key = this.key;
      SQLiteConnection _connection;
      String _sql;
      SQLiteStatement _stmt;
      List _result;
      switch (operation) {
         case 0:
            _connection = (SQLiteConnection) connection;
            // The inner query yields one row per user message, grouped by conversation and
            // entryId. Its createdAt is the latest agent-mode time if there is one, else the
            // latest codex-mode time, else the earliest time in the group. Subagent conversations
            // drop entries whose entryId matches the schedule GLOB. threadId is null when no
            // binding row exists. The outer WHERE filters on that chosen timestamp.
            _sql = "\n        SELECT * FROM (\n        SELECT c.id, c.mode,\n            COALESCE(MAX(CASE WHEN e.conversationMode = 'agent' THEN e.createdAt END),\n                MAX(CASE WHEN e.conversationMode = 'codex' THEN e.createdAt END),\n                MIN(e.createdAt)) AS createdAt,\n            b.threadId\n        FROM conversations c\n        JOIN agent_conversation_entries e ON e.conversationId = c.id\n        LEFT JOIN codex_thread_bindings b ON b.conversationId = c.id\n        WHERE e.entryType = 'user_message'\n            AND NOT (c.mode = 'subagent' AND e.entryId GLOB 'subagent_schedule_*-user')\n        GROUP BY c.id, e.entryId\n        ) WHERE createdAt >= ? AND createdAt < ?\n    ";
            _stmt = _connection.prepare(_sql);

            try {
               int _argIndex = 1;
               // The window is half-open: with key 1000 and bound 2000, a createdAt of 1000 is
               // kept and one of 2000 is not.
               _stmt.bindLong(_argIndex, key);
               _argIndex = 2;
               _stmt.bindLong(_argIndex, bound);
               // Columns are looked up by name because they come from a subquery's SELECT list.
               int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
               int _cursorIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
               int _cursorIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
               int _cursorIndexOfThreadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "threadId");
               List<Object> rows = (List) (new ArrayList());

               while (true) {
                  boolean hasRow = _stmt.step();
                  if (!hasRow) {
                     _result = (List) rows;
                     break;
                  }

                  long id = _stmt.getLong(_cursorIndexOfId);
                  // mode starts as the null fallback and is then overwritten with the column text,
                  // and columnText is reused afterwards for threadId.
                  String mode = null;
                  String columnText;
                  if (_stmt.isNull(_cursorIndexOfMode)) {
                     columnText = mode;
                  } else {
                     columnText = _stmt.getText(_cursorIndexOfMode);
                  }

                  mode = columnText;
                  long createdAt = _stmt.getLong(_cursorIndexOfCreatedAt);
                  if (_stmt.isNull(_cursorIndexOfThreadId)) {
                     columnText = null;
                  } else {
                     columnText = _stmt.getText(_cursorIndexOfThreadId);
                  }

                  // The ConversationActivityRow arguments are in the order id, createdAt, mode,
                  // threadId, which differs from the column order.
                  rows.add(new ConversationActivityRow(id, createdAt, mode, columnText));
               }
            } finally {
               _stmt.close();
            }

            return _result;
         case 1:
            _connection = (SQLiteConnection) connection;
            // summary is selected as the constant '' rather than the stored column, and only
            // entries with an id above bound are returned, in ascending order. Passing the last id
            // already seen therefore yields only newer tool events.
            _sql = "\n        SELECT id, conversationId, conversationMode, entryId, entryType, status,\n               '' AS summary, createdAt, updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ? AND id > ?\n          AND entryType = 'tool_event'\n        ORDER BY id ASC\n    ";
            _stmt = _connection.prepare(_sql);

            try {
               int _argIndex = 1;
               _stmt.bindLong(_argIndex, key);
               _argIndex = 2;
               _stmt.bindLong(_argIndex, bound);
               _result = (List) (new ArrayList());

               while (true) {
                  boolean hasRow = _stmt.step();
                  if (!hasRow) {
                     break;
                  }

                  // Values are read by position 0 to 8, matching the SELECT list, so reordering
                  // those columns means changing these indexes.
                  long entryDbId = _stmt.getLong(0);
                  long conversationId = _stmt.getLong(1);
                  String nullText = null;
                  String conversationMode;
                  if (_stmt.isNull(2)) {
                     conversationMode = nullText;
                  } else {
                     conversationMode = _stmt.getText(2);
                  }

                  String entryId;
                  if (_stmt.isNull(3)) {
                     entryId = nullText;
                  } else {
                     entryId = _stmt.getText(3);
                  }

                  String entryType;
                  if (_stmt.isNull(4)) {
                     entryType = nullText;
                  } else {
                     entryType = _stmt.getText(4);
                  }

                  String status;
                  if (_stmt.isNull(5)) {
                     status = nullText;
                  } else {
                     status = _stmt.getText(5);
                  }

                  String summary;
                  if (_stmt.isNull(6)) {
                     summary = nullText;
                  } else {
                     // Never null on this path, because the SQL always supplies the empty string
                     // for column 6.
                     summary = _stmt.getText(6);
                  }

                  long createdAt = _stmt.getLong(7);
                  long updatedAt = _stmt.getLong(8);
                  ((List)_result).add(new AgentConversationEntryHeader(entryDbId, conversationId, conversationMode, entryId, entryType, status, summary, createdAt, updatedAt));
               }
            } finally {
               _stmt.close();
            }

            return _result;
         default:
            _connection = (SQLiteConnection) connection;
            // weekIndex is (createdAt - start) divided by 604800000, the number of milliseconds in
            // 7 days. With start 0, a createdAt of 1300000000 falls in week 2. Per record, tokens
            // is the larger of promptTokens and cached plus cacheCreation (each clamped at 0),
            // plus the larger of completionTokens and reasoning plus text. For example, prompt
            // 100, cached 30 and creation 90 give 120, and completion 50, reasoning 20 and text 40
            // give 60, for 180.
            _sql = "\n        SELECT model, CAST((createdAt - ?) / 604800000 AS INTEGER) AS weekIndex,\n            SUM(MAX(promptTokens, MAX(cachedTokens, 0) + MAX(cacheCreationTokens, 0), 0)\n                + MAX(completionTokens, MAX(reasoningTokens, 0) + MAX(textTokens, 0), 0)) AS tokens,\n            SUM(MAX(cachedTokens, 0)) AS cachedTokens\n        FROM token_usage_records\n        WHERE createdAt >= ? AND createdAt < ?\n        GROUP BY model, weekIndex\n    ";
            _stmt = _connection.prepare(_sql);

            try {
               int _argIndex = 1;
               // key is bound twice, as the week origin and as the window start, so week 0 begins
               // exactly at the window start and no index in the window is negative.
               _stmt.bindLong(_argIndex, key);
               _argIndex = 2;
               _stmt.bindLong(_argIndex, key);
               _argIndex = 3;
               _stmt.bindLong(_argIndex, bound);
               _result = (List) (new ArrayList());

               while (true) {
                  boolean hasRow = _stmt.step();
                  if (!hasRow) {
                     break;
                  }

                  String model;
                  if (_stmt.isNull(0)) {
                     model = null;
                  } else {
                     model = _stmt.getText(0);
                  }

                  // weekIndex is narrowed to int; the token sums stay long.
                  int weekIndex = (int)_stmt.getLong(1);
                  long tokens = _stmt.getLong(2);
                  long cachedTokens = _stmt.getLong(3);
                  ((List)_result).add(new TokenUsageBucket(model, weekIndex, tokens, cachedTokens));
               }
            } finally {
               _stmt.close();
            }

            return _result;
      }
   }
}
