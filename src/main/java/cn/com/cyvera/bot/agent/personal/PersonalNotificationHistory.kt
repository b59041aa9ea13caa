package cn.com.cyvera.bot.agent.personal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction

/**
 * The notifications the listener saw (personal_context_notifications.db), kept for seven days;
 * history_settings row 1 holds the time of the last clear.
 */
class PersonalNotificationHistory(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE notifications(`key` TEXT PRIMARY KEY, packageName TEXT NOT NULL, title TEXT, text TEXT, " +
                "postedAt INTEGER NOT NULL, capturedAt INTEGER NOT NULL, contentTruncated INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE history_settings(id INTEGER PRIMARY KEY, cleared_before INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Stores the notification (a later post of the same key replaces it) and drops week-old rows. */
    fun record(notification: ContextNotification) = synchronized(this) {
        writableDatabase.transaction {
            delete("notifications", "capturedAt < ?", arrayOf((notification.capturedAt - RETENTION_MILLIS).toString()))
            insertWithOnConflict(
                "notifications",
                null,
                ContentValues().apply {
                    put("key", notification.key)
                    put("packageName", notification.packageName)
                    put("title", notification.title)
                    put("text", notification.text)
                    put("postedAt", notification.postedAt)
                    put("capturedAt", notification.capturedAt)
                    put("contentTruncated", notification.contentTruncated)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    companion object {
        const val RETENTION_MILLIS = 7L * 86_400_000

        @Volatile
        var instance: PersonalNotificationHistory? = null

        // The second null check inside the lock stops two callers from both creating the history.
        // applicationContext keeps any Activity from being retained.
        fun get(context: Context): PersonalNotificationHistory =
            instance ?: synchronized(this) {
                instance
                    ?: PersonalNotificationHistory(
                        context.applicationContext,
                        "personal_context_notifications.db",
                        null,
                        1,
                    ).also { instance = it }
            }
    }
}
