package cn.com.cyvera.bot.quicklog

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Stores the quick logs (oldest first, as a JSON list) and the widget settings in the app's
 * "quick_logs" preferences, and refreshes the home-screen widgets after each change.
 */
class QuickLogService(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun loadRecords(): List<QuickLogRecord> {
        val array = JSONArray(preferences.getString(KEY_LOGS, null) ?: "[]")
        return (0 until array.length()).map { QuickLogRecord.fromJson(array.getJSONObject(it)) }
    }

    /** The newest logs first, at most limit (a negative limit throws). */
    fun listLogs(limit: Int): List<QuickLogRecord> = loadRecords().asReversed().take(limit)

    fun addLog(content: String, source: String, reportScene: String? = null): QuickLogRecord = synchronized(LOCK) {
        val text = content.trim()
        require(text.isNotEmpty()) { "content is required" }
        val now = System.currentTimeMillis()
        val record = QuickLogRecord(UUID.randomUUID().toString(), text, source, reportScene, "tasks", false, now, now)
        save(loadRecords() + record, immediate = true)
        record
    }

    /**
     * Replaces the log's content; a null state or typeTag keeps the stored one. immediate writes the
     * file before returning (the editor closes right after), otherwise in the background. Returns null
     * when no log has this id.
     */
    fun updateLog(id: String, content: String, state: String?, typeTag: Boolean?, immediate: Boolean): QuickLogRecord? = synchronized(LOCK) {
        val text = content.trim()
        require(text.isNotEmpty()) { "content is required" }
        val records = loadRecords()
        val old = records.firstOrNull { it.id == id } ?: return null
        val updated = old.copy(
            content = text,
            state = state ?: old.state,
            typeTag = typeTag ?: old.typeTag,
            updatedAt = System.currentTimeMillis(),
        )
        save(records.map { if (it.id == id) updated else it }, immediate)
        updated
    }

    /** True when a log with this id was there and is gone. */
    fun deleteLog(id: String): Boolean = synchronized(LOCK) {
        val records = loadRecords()
        val kept = records.filterNot { it.id == id }
        if (kept.size == records.size) return false
        save(kept, immediate = true)
        true
    }

    fun getWidgetSettings(): QuickLogWidgetSettings {
        val json = JSONObject(preferences.getString(KEY_WIDGET_SETTINGS, null) ?: "{}")
        val defaults = QuickLogWidgetSettings()
        return QuickLogWidgetSettings(
            selectedListId = json.optString("selectedListId", defaults.selectedListId),
            isListMenuExpanded = json.optBoolean("isListMenuExpanded", defaults.isListMenuExpanded),
            opacityPercent = json.optInt("opacityPercent", defaults.opacityPercent),
            colorTheme = json.optString("colorTheme", defaults.colorTheme),
            fontSize = json.optString("fontSize", defaults.fontSize),
        )
    }

    fun saveWidgetSettings(settings: QuickLogWidgetSettings) {
        val json = JSONObject()
            .put("selectedListId", settings.selectedListId)
            .put("isListMenuExpanded", settings.isListMenuExpanded)
            .put("opacityPercent", settings.opacityPercent)
            .put("colorTheme", settings.colorTheme)
            .put("fontSize", settings.fontSize)
        preferences.edit().putString(KEY_WIDGET_SETTINGS, json.toString()).commit()
        QuickLogWidgetProvider.refresh(appContext)
    }

    private fun save(records: List<QuickLogRecord>, immediate: Boolean) {
        val editor = preferences.edit().putString(KEY_LOGS, JSONArray(records.map { it.toJson() }).toString())
        if (immediate) editor.commit() else editor.apply()
        QuickLogWidgetProvider.refresh(appContext)
    }

    private companion object {
        const val PREFERENCES = "quick_logs"
        const val KEY_LOGS = "logs"
        const val KEY_WIDGET_SETTINGS = "widget_settings"
        val LOCK = Any()
    }
}
