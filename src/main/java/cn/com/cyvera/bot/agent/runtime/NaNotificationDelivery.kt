/*
 * Manages the app's local message notifications: it reports their status, posts and cancels them,
 * and keeps NaNotificationStore in step with delivery. consume hands a batch to
 * consumeNaNotificationBatch with callbacks, and the ones that act first check the connection and
 * that the stored state still equals the expected one. State writes go through update and disable,
 * which hold stateLock so each read, check and write runs alone. Notifications are addressed by
 * the tag "na-message:" plus owner plus message id with one fixed numeric id, so cancel,
 * cancelOwner and markConversationOpened find what post created.
 */
package cn.com.cyvera.bot.agent.runtime

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.com.cyvera.baselib.util.AppSecretStore
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.notifications.NaMessageService
import cn.com.cyvera.bot.notifications.NaNotificationOpenActivity
import java.time.Instant
import kotlinx.coroutines.sync.Mutex

object NaNotificationDelivery {
    const val CHANNEL_ID = "na_personal_messages"
    /**
     * Key of the Long in each posted notification's extras that markConversationOpened matches
     * against.
     */
    private const val EXTRA_CONVERSATION = "naConversationId"

    /**
     * Held by update and disable so a store read, check and write cannot interleave across
     * threads.
     */
    val stateLock = Any()
    val syncMutex = Mutex()

    fun statePayload(context: Context): Map<String, Any?> {
        val state = NaNotificationStore(context).read()
        // The connection counts as active only when notifications are enabled and the service flag
        // is set.
        val serviceRunning = state.enabled && NaMessageService.running
        // Derived from the state flags alone: true just when enabled and development are both set.
        val credentialSaved =
            state.enabled && state.development
        return mapOf(
            "enabled" to state.enabled,
            "permissionGranted" to canPost(context),
            "connectionActive" to serviceRunning,
            "lastSyncAt" to state.lastSyncAt,
            "error" to state.error,
            "developmentCredentialSaved" to credentialSaved,
            "backgroundMode" to "foreground_connection_with_periodic_recovery"
        )
    }

    fun canPost(context: Context): Boolean =
        runCatching {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return@runCatching false
            }
            val channel =
                context.getSystemService(NotificationManager::class.java)
                    ?.getNotificationChannel("na_personal_messages")
            // A channel not yet created (null) does not block posting; only one the user set to
            // none does.
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                return@runCatching false
            }
            // Below Android 13 there is no runtime notification permission, so passing the earlier
            // checks is enough.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

    suspend fun consume(
        context: Context,
        expected: NaNotificationState,
        batch: NaNotificationBatch,
        assertConnection: () -> Unit,
        deliver: suspend (NaDeliveredNotification) -> Unit
    ) {
        val store = NaNotificationStore(context)

        // Fails once the connection dropped or the stored state no longer matches.
        fun guard() {
            assertConnection()
            store.requireCurrent(expected)
        }

        consumeNaNotificationBatch(
            batch,
            store.read().postedIds.toSet(),
            { canPost(context) },
            ::guard,
            clearAll = {
                guard()
                cancelOwner(context, expected.owner)
            },
            markRead = { messageID: String ->
                guard()
                cancel(context, expected.owner, messageID)
            },
            deliver = { notification: NaDeliveredNotification ->
                guard()
                deliver(notification)
            },
            markDelivered = { id: String -> update(context, expected) { it.copy(postedIds = (it.postedIds + id).takeLast(200)) } },
            advanceCursor = { cursor: Long ->
                update(context, expected) { it.copy(cursor = cursor, lastSyncAt = Instant.now().toString(), error = null) }
            }
        )
    }

    fun disable(context: Context) {
        synchronized(stateLock) {
            val store = NaNotificationStore(context)
            val current = store.read()
            // Nothing to undo when already disabled, so repeated calls do nothing.
            if (!current.enabled) return
            // The default state clears owner, lease, cursor and posted ids; current was read first
            // so its owner is still known to cancelOwner below.
            store.write(NaNotificationState(enabled = false))
            AppSecretStore.delete(
                "na.notifications.development_token"
            )
            cancelOwner(context, current.owner)
            NaMessageService.stopReception(context)
        }
    }

    fun ownerMatches(context: Context, state: NaNotificationState): Boolean =
        state.enabled &&
            currentOwnerPrefix(context) ==
            state.owner

    fun cancel(context: Context, owner: String, messageID: String) {
        // Same tag and numeric id as post uses, so only that one message's notification is
        // removed.
        NotificationManagerCompat.from(context).cancel(
            "na-message:$owner$messageID",
            2048122
        )
    }

    fun cancelOwner(context: Context, owner: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val prefix = "na-message:$owner"
        manager.activeNotifications
            .filter { it.tag?.startsWith(prefix) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Posts the message on the "na_personal_messages" channel, tagged with its owner and id; a tap
     * opens NaNotificationOpenActivity with the owner, lease, message id and local conversation.
     */
    fun post(context: Context, state: NaNotificationState, notification: NaDeliveredNotification, conversationId: Long?) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every post; creating a channel that already exists does not override the user's
        // settings for it.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.na_notification_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        val intent = Intent(context, NaNotificationOpenActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("naOwner", state.owner)
            .putExtra("naLease", state.lease)
            .putExtra("naNotificationId", notification.id)
            .apply { if (conversationId != null) putExtra("conversationId", conversationId) }
        // Using the message id as request code keeps intents of different messages apart, and
        // FLAG_UPDATE_CURRENT makes a repeat post for the same id carry the new extras.
        val open = PendingIntent.getActivity(
            context,
            notification.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val built = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addExtras(Bundle().apply { putLong(EXTRA_CONVERSATION, conversationId ?: 0L) })
            .build()
        manager.notify("na-message:${state.owner}${notification.id}", 2048122, built)
    }

    /** The user opened the conversation from a notification: its other notifications of this owner go. */
    fun markConversationOpened(context: Context, conversationId: Long, owner: String?) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // A null owner leaves the bare prefix, which matches every owner's notifications.
        val prefix = "na-message:${owner.orEmpty()}"
        manager.activeNotifications
            .filter { it.tag?.startsWith(prefix) == true && it.notification.extras.getLong(EXTRA_CONVERSATION, 0L) == conversationId }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun update(
        context: Context,
        state: NaNotificationState,
        transform: (NaNotificationState) -> NaNotificationState
    ) {
        synchronized(stateLock) {
            val store = NaNotificationStore(context)
            // transform receives the state read freshly under the lock, not the passed one, so
            // fields written by others since are kept.
            store.requireCurrent(state)
            store.write(transform(store.read()))
        }
    }
}
