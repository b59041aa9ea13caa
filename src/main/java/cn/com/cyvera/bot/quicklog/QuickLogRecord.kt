package cn.com.cyvera.bot.quicklog

import org.json.JSONObject

/**
 * One quick-log note. state names the list it sits in ("tasks" unless an update sets another);
 * reportScene records where it was written (SOURCE_APP_WIDGET for the editor sheet).
 */
data class QuickLogRecord(
    val id: String,
    val content: String,
    val source: String,
    val reportScene: String?,
    val state: String,
    val typeTag: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "content" to content,
        "source" to source,
        "reportScene" to reportScene,
        "state" to state,
        "typeTag" to typeTag,
        "createdAt" to createdAt,
        "updatedAt" to updatedAt,
    )

    internal fun toJson(): JSONObject = JSONObject(toMap())

    companion object {
        const val SOURCE_APP_WIDGET = "app_widget"

        internal fun fromJson(json: JSONObject) = QuickLogRecord(
            id = json.getString("id"),
            content = json.getString("content"),
            source = json.optString("source"),
            reportScene = if (json.isNull("reportScene")) null else json.getString("reportScene"),
            state = json.optString("state", "tasks"),
            typeTag = json.optBoolean("typeTag"),
            createdAt = json.optLong("createdAt"),
            updatedAt = json.optLong("updatedAt"),
        )
    }
}
