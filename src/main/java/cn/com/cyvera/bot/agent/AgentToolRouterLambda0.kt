package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The parameter schemas of the tool entries (and the subagent profile enum, id 17), chosen by
 * classId. Every id but 17 expects a JsonObjectBuilder; 17 expects a JsonArrayBuilder.
 */
class AgentToolRouterLambda0(val classId: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        if (classId == 17) {
            // The profile ids in the registry's order, general first.
            val builder = p1 as JsonArrayBuilder
            SubagentProfileRegistry.byId.keys.forEach { builder.add(it) }
            return
        }
        val builder = p1 as JsonObjectBuilder
        builder.put("type", "object")
        when (classId) {
            1 -> { // memory_write_daily
                builder.putJsonObject("properties") {
                    putJsonObject("text") {
                        put("type", "string")
                        put("description", "要写入当日短期记忆的一条内容。")
                    }
                }
                builder.putJsonArray("required", AgentToolDefinitionsLambda10(23))
            }
            2 -> { // calendar_event_delete
                builder.putJsonObject("properties") {
                    putJsonObject("eventId") {
                        put("type", "string")
                        put("description", "事件 ID。")
                    }
                }
                builder.putJsonArray("required", AgentToolDefinitionsLambda10(14))
            }
            3 -> { // image_generate
                builder.putJsonObject("properties") {
                    putJsonObject("prompt") {
                        put("type", "string")
                        put("description", "Detailed description of the image to generate.")
                    }
                    putJsonObject("outputPath") {
                        put("type", "string")
                        put("description", "Workspace path of the image file to write.")
                    }
                    putJsonObject("size") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(26)) }
                    putJsonObject("format") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(10)) }
                    putJsonObject("background") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(16)) }
                    putJsonObject("quality") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(17)) }
                }
                builder.putJsonArray("required", AgentToolDefinitionsLambda16(1))
            }
            4 -> builder.putJsonObject("properties", AgentToolDefinitionsLambda10(22)) // calendar_event_list
            5 -> { // browser_use: the arguments BrowserUseRequest.fromJson reads
                builder.putJsonObject("properties") {
                    putJsonObject("action") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(18)) }
                    for (name in listOf("tool_title", "url", "text", "script", "keywords", "item_selector", "selector", "key")) {
                        putJsonObject(name) { put("type", "string") }
                    }
                    putJsonObject("user_agent") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(21)) }
                    putJsonObject("direction") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(25)) }
                    putJsonObject("coordinate_x", AgentToolDefinitionsLambda16(15))
                    putJsonObject("coordinate_y", AgentToolDefinitionsLambda16(23))
                    for (name in listOf("amount", "tab_id", "timeout_ms", "max_depth", "scroll_count")) {
                        putJsonObject(name) { put("type", "integer") }
                    }
                    putJsonObject("fuzzy") { put("type", "boolean") }
                    putJsonObject("read_image") { put("type", "boolean") }
                }
                builder.putJsonArray("required") { add("action") }
            }
            6 -> { // terminal_execute
                builder.putJsonObject("properties") {
                    putJsonObject("command") {
                        put("type", "string")
                        put("description", "要执行的非交互 shell 命令。")
                    }
                    putJsonObject("workingDirectory") {
                        put("type", "string")
                        put("description", "可选，命令的工作目录。")
                    }
                    putJsonObject("timeoutSeconds") {
                        put("type", "integer")
                        put("description", "可选，超时秒数。")
                    }
                }
                builder.putJsonArray("required") { add("command") }
            }
            9 -> { // file_list
                builder.putJsonObject("properties") {
                    putJsonObject("path") {
                        put("type", "string")
                        put("description", "目录路径，默认当前 workspace。")
                    }
                    putJsonObject("recursive") {
                        put("type", "boolean")
                        put("description", "是否递归列出子目录，默认 false。")
                    }
                    putJsonObject("maxEntries") {
                        put("type", "integer")
                        put("description", "可选，最多返回多少项。")
                    }
                }
            }
            10 -> { // file_move
                builder.putJsonObject("properties", AgentToolDefinitionsLambda10(6))
                builder.putJsonArray("required", AgentToolDefinitionsLambda10(7))
            }
            11 -> { // music_playback_control
                builder.putJsonObject("properties") {
                    putJsonObject("action") { put("type", "string"); putJsonArray("enum", AgentToolDefinitionsLambda16(19)) }
                    putJsonObject("source") {
                        put("type", "string")
                        put("description", "play 时可选的音频来源：workspace 路径、file/content Uri 或 http(s) 直链。")
                    }
                    putJsonObject("positionMs") {
                        put("type", "integer")
                        put("description", "seek 的目标位置（毫秒）。")
                    }
                }
                builder.putJsonArray("required") { add("action") }
            }
            12 -> { // calendar_event_update
                builder.putJsonObject("properties", AgentToolDefinitionsLambda10(13))
                builder.putJsonArray("required", AgentToolDefinitionsLambda10(14))
            }
            13 -> { // terminal_session_stop
                builder.putJsonObject("properties") {
                    putJsonObject("sessionId") {
                        put("type", "string")
                        put("description", "{{OMNIBOT_TERMINAL_DISTRIBUTION}} session id。")
                    }
                }
                builder.putJsonArray("required", AgentToolDefinitionsLambda16(6))
            }
            14 -> { // subagent_dispatch
                builder.putJsonObject("properties", AgentToolDefinitionsLambda10(15))
                builder.putJsonArray("required", AgentToolDefinitionsLambda10(16))
                builder.put("additionalProperties", false)
            }
            15 -> { // alarm_reminder_delete
                builder.putJsonObject("properties") {
                    putJsonObject("alarmId") { put("type", "string") }
                }
                builder.putJsonArray("required") { add("alarmId") }
            }
            16 -> builder.putJsonObject("properties", AgentToolDefinitionsLambda10(24)) // calendar_list
            // 8 (schedule_task_list) and any other id: a tool without arguments.
            else -> builder.putJsonObject("properties") {}
        }
    }
}
