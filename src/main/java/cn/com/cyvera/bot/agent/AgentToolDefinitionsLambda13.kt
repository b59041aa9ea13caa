package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Property maps (into a JsonObjectBuilder) and required lists (into a JsonArrayBuilder) of the
 * tool parameter schemas, chosen by classId; AgentToolDefinitionsLambda45 pairs them.
 */
class AgentToolDefinitionsLambda13(val classId: Int) : Function1<Any?, Unit> {
    private fun JsonObjectBuilder.text(name: String, description: String) =
        putJsonObject(name) { put("type", "string"); put("description", description) }

    private fun JsonObjectBuilder.number(name: String, description: String) =
        putJsonObject(name) { put("type", "integer"); put("description", description) }

    override fun invoke(p1: Any?) {
        when (classId) {
            1 -> (p1 as JsonObjectBuilder).apply { // skills_list
                text("query", "可选，按 id、名称或描述过滤。")
            }
            2 -> (p1 as JsonObjectBuilder).apply { // calendar_event_create
                text("calendarId", "可选，日历 ID；省略时使用第一个可写日历。")
                text("title", "事件标题。")
                text("startAt", "开始时间，ISO-8601。")
                text("endAt", "可选，结束时间，ISO-8601；默认开始后 1 小时。")
                text("description", "可选，事件描述。")
                text("location", "可选，地点。")
                text("timezone", "可选，时区，默认设备时区。")
                putJsonObject("allDay") { put("type", "boolean") }
                putJsonObject("reminderMinutes") {
                    put("type", "array")
                    putJsonObject("items", AgentToolDefinitionsLambda16(23))
                }
            }
            3 -> (p1 as JsonArrayBuilder).apply { add("title"); add("startAt") }
            4 -> (p1 as JsonObjectBuilder).apply { // alarm_reminder_create
                text("title", "提醒内容。")
                putJsonObject("mode") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(12)) }
                text("triggerAt", "提醒时间，ISO-8601 本地时间，例如 2025-01-01T08:00。")
                number("delayMinutes", "可选，从现在起多少分钟后提醒；与 triggerAt 二选一。")
            }
            5 -> (p1 as JsonArrayBuilder).add("title")
            8, 16 -> (p1 as JsonArrayBuilder).add("path")
            9 -> (p1 as JsonObjectBuilder).apply { // terminal_session_start
                text("sessionName", "可选，会话名称。")
                text("workingDirectory", "可选，初始工作目录。")
            }
            10 -> (p1 as JsonObjectBuilder).apply { // context_apps_query
                text("query", "可选，应用名称或包名关键词；省略时返回全部应用。")
                number("limit", "可选，最多返回多少个应用。")
            }
            11 -> (p1 as JsonObjectBuilder).apply { // file_edit
                text("path", "目标文件路径。")
                text("oldText", "要替换的原文，必须与文件内容完全一致。")
                text("newText", "替换后的文本。")
                putJsonObject("replaceAll") {
                    put("type", "boolean")
                    put("description", "是否替换所有匹配，默认 false（原文必须唯一）。")
                }
            }
            12 -> (p1 as JsonArrayBuilder).apply { add("path"); add("oldText"); add("newText") }
            14 -> (p1 as JsonArrayBuilder).add("slug")
            15 -> (p1 as JsonObjectBuilder).apply { // file_read
                text("path", "目标文件路径。")
                number("offset", "可选，起始行号（从 1 开始）。")
                number("limit", "可选，最多读取多少行。")
            }
            24 -> (p1 as JsonObjectBuilder).apply { // terminal_session_exec
                text("sessionId", "{{OMNIBOT_TERMINAL_DISTRIBUTION}} session id。")
                text("command", "要执行的命令。")
                text("workingDirectory", "可选，命令的工作目录。")
            }
            25 -> (p1 as JsonArrayBuilder).apply { add("sessionId"); add("command") }
            26 -> (p1 as JsonObjectBuilder).apply { // memory_search
                text("query", "检索内容。")
                number("limit", "可选，最多返回多少条命中，默认 8。")
            }
            else -> (p1 as JsonArrayBuilder).add("query") // 27: memory_search
        }
    }
}
