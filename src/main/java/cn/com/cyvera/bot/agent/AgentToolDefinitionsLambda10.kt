/*
 * Writes JSON Schema fragments for agent tool parameters into kotlinx.serialization builders,
 * picking the fragment by the integer classId fixed at construction. invoke casts its single
 * argument to a JsonArrayBuilder or a JsonObjectBuilder, depending on which fragment the id
 * selects, and hands it to one private singleton. The caller must therefore pass the builder kind
 * that matches the id. Object fragments write property maps or whole object schemas, while array
 * fragments write required-name lists or enum values. Deeper levels are filled by passing
 * AgentToolDefinitionsLambda13 or AgentToolDefinitionsLambda16 instances built with other ids as
 * the builder block. Nothing is shared between calls except the immutable classId.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.privileged.PrivilegedActionPolicy

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// Tool schema builders; classId selects which schema fragment is written into the given builder.
class AgentToolDefinitionsLambda10(val classId: Int) : Function1<Any?, Unit> {

/**
 * Enum-style list built from PrivilegedActionPolicy.deviceStateTargets, in that collection's
 * iteration order; if the collection is empty, the array stays empty.
 */
private object Lambda2 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        // Each target is added as a JSON string, so the array holds exactly as many entries as
        // deviceStateTargets yields, including any duplicates it contains.
        for (path in PrivilegedActionPolicy.deviceStateTargets) {
            builder.add(path)
        }
    }
}

/**
 * Whole object schema: a fixed "type" of "object", with the property map delegated to
 * AgentToolDefinitionsLambda13 built with id 10. No "required" list is written here.
 */
private object Lambda3 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "object")
        builder.putJsonObject("properties", AgentToolDefinitionsLambda13(10))
    }
}

/**
 * Same shape as Lambda3, but the property map comes from AgentToolDefinitionsLambda13 built with
 * id 9, so the two differ only in which property set they nest.
 */
private object Lambda4 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "object")
        builder.putJsonObject("properties", AgentToolDefinitionsLambda13(9))
    }
}

/**
 * Object schema with both a property map (AgentToolDefinitionsLambda16 id 3) and a "required"
 * array (AgentToolDefinitionsLambda16 id 4). Both are written into the same builder, under
 * separate keys.
 */
private object Lambda5 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "object")
        builder.putJsonObject("properties", AgentToolDefinitionsLambda16(3))
        builder.putJsonArray("required", AgentToolDefinitionsLambda16(4))
    }
}

/**
 * Required-name list whose five names all appear as property keys written by Lambda20 (classId 4);
 * every other Lambda20 property stays optional.
 */
private object Lambda6 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("title")
        builder.add("subagentPrompt")
        builder.add("targetKind")
        builder.add("scheduleType")
        builder.add("repeatDaily")
    }
}

/**
 * Property map for a source-to-target operation with two string paths and a boolean flag; per its
 * description, the flag defaults to false.
 */
private object Lambda7 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("sourcePath") {
            put("type", "string")
            put("description", "源路径。")
        }
        builder.putJsonObject("targetPath") {
            put("type", "string")
            put("description", "目标路径。")
        }
        builder.putJsonObject("overwrite") {
            put("type", "boolean")
            put("description", "是否覆盖目标文件，默认 false。")
        }
    }
}

/**
 * Lists sourcePath and targetPath, both keys from Lambda7; overwrite is left out, so it stays
 * optional.
 */
private object Lambda8 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("sourcePath")
        builder.add("targetPath")
    }
}

/**
 * Property map for writing text to a path; the boolean "append" is described as defaulting to
 * false, meaning replacement unless it is set.
 */
private object Lambda9 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("path") {
            put("type", "string")
            put("description", "目标文件路径。")
        }
        builder.putJsonObject("content") {
            put("type", "string")
            put("description", "要写入的完整文本内容。")
        }
        builder.putJsonObject("append") {
            put("type", "boolean")
            put("description", "是否追加写入，默认 false。")
        }
    }
}

/**
 * Required names for Lambda9's properties; "append" is absent and so is optional.
 */
private object Lambda10 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("path")
        builder.add("content")
    }
}

/**
 * Single required name, written by itself as a one-element array.
 */
private object Lambda11 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("skillId")
    }
}

/**
 * Property map for looking up tools by a free-text goal; per its description, omitting "limit"
 * returns every matching tool.
 */
private object Lambda12 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("query") {
            put("type", "string")
            put("description", "要完成的目标或要查找的能力，例如读取文件、设置闹钟、联网搜索、操作手机或查询某个 MCP。")
        }
        builder.putJsonObject("limit") {
            put("type", "integer")
            put("description", "可选：限制返回工具数量；不填写则返回全部匹配工具。")
        }
    }
}

/**
 * Property map keyed by eventId plus optional event fields; only eventId carries a description.
 */
private object Lambda13 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("eventId") {
            put("type", "string")
            put("description", "事件 ID。")
        }
        builder.putJsonObject("title") {
            put("type", "string")
        }
        builder.putJsonObject("startAt") {
            put("type", "string")
        }
        builder.putJsonObject("endAt") {
            put("type", "string")
        }
        builder.putJsonObject("description") {
            put("type", "string")
        }
        builder.putJsonObject("location") {
            put("type", "string")
        }
        builder.putJsonObject("timezone") {
            put("type", "string")
        }
        builder.putJsonObject("allDay") {
            put("type", "boolean")
        }
        // An array property whose item schema is written by AgentToolDefinitionsLambda16 built
        // with id 23.
        builder.putJsonObject("reminderMinutes") {
            put("type", "array")
            putJsonObject("items", AgentToolDefinitionsLambda16(23))
        }
    }
}

/**
 * Required list naming only eventId, so every other field from Lambda13 may be left out.
 */
private object Lambda14 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("eventId")
    }
}

/**
 * Property map for dispatching a list of sub-tasks, with the per-item schema and the profile enum
 * delegated to AgentToolDefinitionsLambda16 ids 20 and 13.
 */
private object Lambda15 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("tasks") {
            put("type", "array")
            // The "items" object is written before "description", so the JSON keys keep that order
            // inside "tasks".
            putJsonObject("items", AgentToolDefinitionsLambda16(20))
            put(
                "description",
                "要分派的子任务列表。每项 instruction 须包含背景、目标和约束；需要前序结果时用 taskId/dependsOn 显式交接。独立任务可并行。"
            )
        }
        builder.putJsonObject("defaultProfileId") {
            put("type", "string")
            putJsonArray("enum", AgentToolDefinitionsLambda16(13))
            // The description says an omitted per-task profileId falls back to this value, with
            // "general" as the default.
            put("description", "子任务省略 profileId 时使用的可选任务提示，默认 general。")
        }
        builder.putJsonObject("concurrency") {
            put("type", "integer")
            // Per its description, omitting concurrency runs all sub-tasks of the call in
            // parallel.
            put("description", "可选并发度；省略时按本次子任务数并行执行。")
        }
        builder.putJsonObject("mergeInstruction") {
            put("type", "string")
            put("description", "结果聚合要求，可选。")
        }
    }
}

/**
 * Required list naming only "tasks", the one mandatory key among Lambda15's four properties.
 */
private object Lambda16 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("tasks")
    }
}

/**
 * Bare item schema consisting of a single "type": "string" entry, with no other constraints.
 */
private object Lambda17 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "string")
    }
}

private object Lambda18 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("taskId")
    }
}

private object Lambda19 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("goal")
    }
}

/**
 * Property map for creating a scheduled task; the three enum lists come from
 * AgentToolDefinitionsLambda16 ids 22 and 27.
 */
private object Lambda20 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("title") {
            put("type", "string")
        }
        builder.putJsonObject("targetKind") {
            put("type", "string")
            putJsonArray("enum", AgentToolDefinitionsLambda16(22))
        }
        builder.putJsonObject("subagentConversationId") {
            put("type", "string")
        }
        builder.putJsonObject("subagentPrompt") {
            put("type", "string")
            // The description tells the model to state only the action due at trigger time, not
            // the scheduling wording.
            put("description", "subagent 被触发时要立即执行的任务说明。不要把“每天/几点/定时/提醒/闹钟/创建任务”等调度话术写进去，而要写成到点后此刻真正要完成的动作。")
        }
        builder.putJsonObject("notificationEnabled") {
            put("type", "boolean")
        }
        builder.putJsonObject("scheduleType") {
            put("type", "string")
            putJsonArray("enum", AgentToolDefinitionsLambda16(27))
        }
        builder.putJsonObject("fixedTime") {
            put("type", "string")
        }
        builder.putJsonObject("countdownMinutes") {
            put("type", "integer")
        }
        builder.putJsonObject("repeatDaily") {
            put("type", "boolean")
        }
        builder.putJsonObject("enabled") {
            put("type", "boolean")
        }
    }
}

/**
 * Property map for a short keyword search with an output-format option.
 */
private object Lambda21 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("keyword") {
            put("type", "string")
            // The limits 1 and 24 are schema constraints on character count; they match the
            // 24-character limit stated in the description.
            put("minLength", 1)
            put("maxLength", 24)
            put(
                "description",
                "简短的情绪或动作关键词，如“开心”“鼓掌”“加油”，最多 24 个字符。只传检索词，不传用户原话、姓名、联系方式或其他隐私。"
            )
        }
        builder.putJsonObject("format") {
            put("type", "string")
            put("description", "图片类型：auto 接受静态图或 GIF，static 仅静态图，gif 仅 GIF；默认 auto。")
            // Writes "default" before "enum" (AgentToolDefinitionsLambda16 id 28); per the
            // description, the allowed values are auto, static and gif.
            put("default", "auto")
            putJsonArray("enum", AgentToolDefinitionsLambda16(28))
        }
    }
}

/**
 * Required list naming only keyword, so format may be omitted.
 */
private object Lambda22 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("keyword")
    }
}

/**
 * Property map for a paged listing: an optional ISO-8601 time window, a keyword, and offset and
 * limit fields.
 */
private object Lambda23 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("calendarId") {
            put("type", "string")
        }
        builder.putJsonObject("startAt") {
            put("type", "string")
            put("description", "可选，查询起始时间，ISO-8601。")
        }
        builder.putJsonObject("endAt") {
            put("type", "string")
            put("description", "可选，查询结束时间，ISO-8601。")
        }
        builder.putJsonObject("query") {
            put("type", "string")
            put("description", "可选关键词，匹配标题或地点。")
        }
        builder.putJsonObject("offset") {
            put("type", "integer")
            // A minimum of 0 forbids negative offsets; per the description, the next page starts
            // from the nextOffset returned by the previous call.
            put("minimum", 0)
            put("description", "分页偏移，默认 0；使用上次结果中的 nextOffset。")
        }
        builder.putJsonObject("limit") {
            put("type", "integer")
            put("description", "可选返回上限；省略时返回该时间范围内的完整结果。")
        }
    }
}

/**
 * Single required name "text". It also serves as the fallback for any unmatched classId.
 */
private object Lambda24 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("text")
    }
}

/**
 * Two boolean filters; both are described as defaulting to true, so by default only writable,
 * visible entries are returned.
 */
private object Lambda25 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("writableOnly") {
            put("type", "boolean")
            put("description", "是否仅返回可写日历。默认 true。")
        }
        builder.putJsonObject("visibleOnly") {
            put("type", "boolean")
            put("description", "是否仅返回可见日历。默认 true。")
        }
    }
}

/**
 * Property map for changing an existing task found by taskId. Unlike Lambda20, it has no
 * scheduleType, and its targetKind enum comes from AgentToolDefinitionsLambda16 id 11.
 */
private object Lambda26 : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("taskId") {
            put("type", "string")
        }
        builder.putJsonObject("title") {
            put("type", "string")
        }
        builder.putJsonObject("targetKind") {
            put("type", "string")
            putJsonArray("enum", AgentToolDefinitionsLambda16(11))
        }
        builder.putJsonObject("fixedTime") {
            put("type", "string")
        }
        builder.putJsonObject("countdownMinutes") {
            put("type", "integer")
        }
        builder.putJsonObject("repeatDaily") {
            put("type", "boolean")
        }
        builder.putJsonObject("enabled") {
            put("type", "boolean")
        }
        builder.putJsonObject("subagentConversationId") {
            put("type", "string")
        }
        builder.putJsonObject("subagentPrompt") {
            put("type", "string")
            put("description", "subagent 被触发时要立即执行的任务说明。不要把“每天/几点/定时/提醒/闹钟/创建任务”等调度话术写进去，而要写成到点后此刻真正要完成的动作。")
        }
        builder.putJsonObject("notificationEnabled") {
            put("type", "boolean")
        }
    }
}

/**
 * Required list naming only taskId; every other field from Lambda26 is optional.
 */
private object Lambda27 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("taskId")
    }
}

/**
 * Adds six fixed names, in the listed order, to an enum array; the list is rebuilt on every call.
 */
private object Lambda28 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        for (family in listOf("media", "alarm", "ring", "notification", "voice_call", "system")) {
            builder.add(family)
        }
    }
}

/**
 * Single required name "sessionId".
 */
private object Lambda29 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("sessionId")
    }
}

/**
 * Required list naming only "query", which is Lambda12's one mandatory property; this leaves
 * "limit" optional.
 */
private object Lambda30 : Function1<JsonArrayBuilder, Unit> {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.add("query")
    }
}

/**
 * Dispatches on classId. The ids do not follow the singleton numbering: for example, 4 runs
 * Lambda20, 5 runs Lambda6 and 12 runs Lambda30.
 */
override fun invoke(p1: Any?) {
    // Each branch casts p1 to the builder kind its singleton needs; passing the other kind, or
    // null, throws ClassCastException (or NullPointerException for null) before anything is
    // written.
    when (classId) { 
        0 -> Lambda2.invoke(p1 as JsonArrayBuilder) 
        1 -> Lambda3.invoke(p1 as JsonObjectBuilder) 
        2 -> Lambda4.invoke(p1 as JsonObjectBuilder) 
        3 -> Lambda5.invoke(p1 as JsonObjectBuilder) 
        // classId 4 writes the scheduled-task properties, which are paired by name with the
        // required list from classId 5.
        4 -> Lambda20.invoke(p1 as JsonObjectBuilder) 
        5 -> Lambda6.invoke(p1 as JsonArrayBuilder) 
        6 -> Lambda7.invoke(p1 as JsonObjectBuilder) 
        7 -> Lambda8.invoke(p1 as JsonArrayBuilder) 
        8 -> Lambda9.invoke(p1 as JsonObjectBuilder) 
        9 -> Lambda10.invoke(p1 as JsonArrayBuilder) 
        10 -> Lambda11.invoke(p1 as JsonArrayBuilder) 
        11 -> Lambda12.invoke(p1 as JsonObjectBuilder) 
        // classId 12 writes the required list for classId 11's query schema, taking the slot next
        // to it even though its singleton is declared last.
        12 -> Lambda30.invoke(p1 as JsonArrayBuilder) 
        13 -> Lambda13.invoke(p1 as JsonObjectBuilder) 
        14 -> Lambda14.invoke(p1 as JsonArrayBuilder) 
        15 -> Lambda15.invoke(p1 as JsonObjectBuilder) 
        16 -> Lambda16.invoke(p1 as JsonArrayBuilder) 
        17 -> Lambda17.invoke(p1 as JsonObjectBuilder) 
        18 -> Lambda18.invoke(p1 as JsonArrayBuilder) 
        19 -> Lambda19.invoke(p1 as JsonArrayBuilder) 
        20 -> Lambda21.invoke(p1 as JsonObjectBuilder) 
        21 -> Lambda22.invoke(p1 as JsonArrayBuilder) 
        22 -> Lambda23.invoke(p1 as JsonObjectBuilder) 
        23 -> Lambda24.invoke(p1 as JsonArrayBuilder) 
        24 -> Lambda25.invoke(p1 as JsonObjectBuilder) 
        25 -> Lambda26.invoke(p1 as JsonObjectBuilder) 
        26 -> Lambda27.invoke(p1 as JsonArrayBuilder) 
        27 -> Lambda28.invoke(p1 as JsonArrayBuilder) 
        // Any id outside 0 to 28, such as -1 or 29, takes the else branch. That branch runs
        // Lambda24 exactly as classId 23 does and adds "text".
        28 -> Lambda29.invoke(p1 as JsonArrayBuilder) 
        else -> Lambda24.invoke(p1 as JsonArrayBuilder) 
    }
}
}
