package cn.com.cyvera.baselib.database;

import androidx.core.view.MenuHostHelper;
import androidx.sqlite.SQLiteConnection;
import androidx.work.impl.model.WorkSpecDao_Impl$2;
import androidx.work.impl.model.WorkTagDao_Impl$1;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands the conversation to one of two adapters held on target.
 */
public final class ConversationAction implements Function1 {
   // 0 inserts the conversation and returns its id, anything else hands it to the second adapter
   public final int operation;
   public final MenuHostHelper target;
   public final Conversation conversation;

   public ConversationAction(MenuHostHelper target, Conversation conversation, int operation) {
      this.operation = operation;
      this.target = target;
      this.conversation = conversation;
   }

   @Override
   public final Object invoke(Object connection) {
      switch (operation) {
         case 0:
            // The id comes back boxed as the result.
            return ((WorkTagDao_Impl$1) target.mMenuProviders)
                  .insertAndReturnId((SQLiteConnection) connection, conversation);
         default:
            ((WorkSpecDao_Impl$2) target.mProviderToLifecycleContainers)
                  .handle((SQLiteConnection) connection, conversation);
            break;
      }

      return Unit.INSTANCE;
   }

}
