package cn.com.cyvera.bot.notifications

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import cn.com.cyvera.bot.agent.runtime.NaNotificationDelivery
import cn.com.cyvera.bot.agent.runtime.NaNotificationStore
import cn.com.cyvera.bot.agent.runtime.naNotificationIdentifier
import cn.com.cyvera.bot.util.TaskCompletionNavigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opened by a tap on a Na message notification (extras naOwner, naLease, naNotificationId,
 * conversationId): it checks the notification still belongs to the signed-in owner, then opens the
 * conversation (or the Na messages page) in the app and closes.
 */
class NaNotificationOpenActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch { openNotification() }
    }

    /**
     * Acts on a notification only when the stored state is enabled, its owner and lease equal the
     * intent extras, and ownerMatches holds. A failed check throws an IllegalStateException, which
     * is ignored along with any other exception. The finally block always finishes the activity.
     */
    internal suspend fun openNotification(): Any? {
        val activity = this
        try {
            val state = NaNotificationStore(activity).read()
            val owner = activity.intent.getStringExtra("naOwner")
            val lease = activity.intent.getStringExtra("naLease")
            val notificationId = naNotificationIdentifier(activity.intent.getStringExtra("naNotificationId"))
            check(
                state.enabled && state.owner == owner && state.lease == lease &&
                    NaNotificationDelivery.ownerMatches(activity, state)
            )
            // The conversationId extra defaults to 0, and any value that is not positive counts as
            // absent. An absent id routes to /home/na/personal instead of a chat route.
            val conversationId = activity.intent.getLongExtra("conversationId", 0L).takeIf { it > 0L }
            if (conversationId != null) {
                // Marking the conversation as opened runs on the IO dispatcher, so the state may
                // change while this coroutine is suspended.
                withContext(Dispatchers.IO) {
                    NaNotificationDelivery.markConversationOpened(activity, conversationId, owner)
                }
            }
            // After the IO step, the first snapshot goes through requireCurrent and the ownership
            // check runs again. Only then is the notification cancelled and navigation started.
            NaNotificationStore(activity).requireCurrent(state)
            check(NaNotificationDelivery.ownerMatches(activity, state))
            NaNotificationDelivery.cancel(activity, state.owner, notificationId)
            TaskCompletionNavigator.navigateToMainRoute(
                activity,
                if (conversationId == null) "/home/na/personal"
                else TaskCompletionNavigator.buildChatRoute(conversationId, "agent")
            )
        } catch (e: Exception) {
            // Any failure only closes the activity
        } finally {
            activity.finish()
        }
        return Unit
    }

}
