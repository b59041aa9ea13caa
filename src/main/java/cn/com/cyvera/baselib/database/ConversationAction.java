/*
 * Wraps one conversation write as a function of a database connection, so the caller decides which
 * connection runs it. invoke casts its argument to SQLiteConnection and uses operation to pick
 * between the insert adapter and the update adapter held by the target DAO.
 */
package cn.com.cyvera.baselib.database;

import androidx.sqlite.SQLiteConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ConversationAction implements Function1 {
   // 0 inserts the conversation and returns its id, anything else hands it to the second adapter
   public final int operation;
   public final ConversationDao_Impl target;
   public final Conversation conversation;

   public ConversationAction(ConversationDao_Impl target, Conversation conversation, int operation) {
      this.operation = operation;
      this.target = target;
      this.conversation = conversation;
   }

   @Override
   public final Object invoke(Object connection) {
      switch (operation) {
         case 0:
            // The inserted row id is returned as the function result; the update branch has
            // nothing to return and falls through to Unit.
            return target.__insertAdapterOfConversation
                  .insertAndReturnId((SQLiteConnection) connection, conversation);
         default:
            target.__updateAdapterOfConversation
                  .handle((SQLiteConnection) connection, conversation);
            break;
      }

      return Unit.INSTANCE;
   }

}
