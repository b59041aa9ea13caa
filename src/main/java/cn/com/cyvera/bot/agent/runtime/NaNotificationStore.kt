package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import com.google.gson.Gson
import okhttp3.Response

/**
 * The Na message notifications' state (preferences "na_notifications"): whether they are on, for
 * which owner and lease, the feed cursor and the ids already posted.
 */
class NaNotificationStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("na_notifications", Context.MODE_PRIVATE)

    fun read(): NaNotificationState {
        val stored: Map<String, Any?> = preferences.getString(KEY, null)
            ?.let { Gson().fromJson(it, NaNotificationStoreValueType().type) }
            ?: return NaNotificationState()
        return NaNotificationState(
            enabled = stored["enabled"] == true,
            owner = stored["owner"] as? String ?: "",
            lease = stored["lease"] as? String ?: "",
            development = stored["development"] == true,
            baseUrl = stored["baseUrl"] as? String ?: "",
            cursor = (stored["cursor"] as? Number)?.toLong() ?: 0L,
            postedIds = (stored["postedIds"] as? List<*>).orEmpty().map { it.toString() },
            lastSyncAt = stored["lastSyncAt"] as? String,
            error = stored["error"] as? String,
        )
    }

    fun write(state: NaNotificationState) {
        preferences.edit().putString(KEY, Gson().toJson(state)).commit()
    }

    /** Throws when the stored state is no longer the one the caller read. */
    fun requireCurrent(expected: NaNotificationState) {
        val current = read()
        check(current.enabled == expected.enabled && current.owner == expected.owner && current.lease == expected.lease) {
            "Na notification state changed"
        }
    }

    private companion object {
        const val KEY = "state"
    }
}

/** One answer of the notifications feed. */
data class NaNotificationBatch(
    val notifications: List<NaDeliveredNotification>,
    val readIds: List<String>,
    val clearAll: Boolean,
    val nextCursor: Long,
)

/**
 * Reads a feed answer: {notifications: [{id, title, body, conversationId}], readIds, clearAll,
 * nextCursor}. A failed answer throws its Na failure; a cursor behind the one asked for, or a
 * malformed notification, makes the answer invalid.
 */
internal fun naNotificationBatch(response: Response, after: Long, isCurrent: () -> Boolean): NaNotificationBatch {
    if (!response.isSuccessful) throw naHttpFailure(response.code, null, "request")
    val body: Map<String, Any?> = runCatching {
        Gson().fromJson<Map<String, Any?>>(response.body.string(), NaNotificationFeedValueType().type)
    }.getOrNull() ?: throw NaRuntimeException("na_response_invalid", "response")
    if (!isCurrent()) throw NaRuntimeException("na_connection_changed", "response")
    val nextCursor = runCatching { naNotificationCursor(body["nextCursor"]) }.getOrNull()
        ?.takeIf { it >= after }
        ?: throw NaRuntimeException("na_response_invalid", "response")
    val notifications = (body["notifications"] as? List<*>).orEmpty().map { raw ->
        val item = raw as? Map<*, *> ?: throw NaRuntimeException("na_response_invalid", "response")
        val id = (item["id"] as? String)?.takeIf { it.isNotBlank() } ?: throw NaRuntimeException("na_response_invalid", "response")
        NaDeliveredNotification(id, item["title"]?.toString().orEmpty(), item["body"]?.toString().orEmpty(), item["conversationId"]?.toString())
    }
    val readIds = (body["readIds"] as? List<*>).orEmpty().map { it.toString() }
    return NaNotificationBatch(notifications, readIds, body["clearAll"] == true, nextCursor)
}
