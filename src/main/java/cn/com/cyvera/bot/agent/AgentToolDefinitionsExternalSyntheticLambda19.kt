/*
 * Fills kotlinx.serialization JSON builders with pieces of the agent's tool catalogue, one piece
 * per classId fixed at construction. Most branches write a whole tool definition into a
 * JsonObjectBuilder: name, displayName, toolType, description, often a postToolRule, and then a
 * nested parameters object. That parameters object is filled by an instance of another builder
 * function class, chosen by its own integer. Branches 1, 2 and 4 instead append strings to a
 * JsonArrayBuilder, and branch 3 writes the properties of a subtask dispatch schema. The only
 * state is classId, so an instance can be invoked repeatedly, and each call writes the same keys
 * into whatever builder it receives.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Implements Function1 so that an instance can be passed directly as the builder action of
 * putJsonObject or putJsonArray. classId never changes after construction and alone selects the
 * branch that invoke runs.
 */
class AgentToolDefinitionsExternalSyntheticLambda19(val classId: Int) : Function1<Any?, Unit> {

    /**
     * Casts obj to the builder type its branch expects without checking first. A builder of the
     * other kind, or null, throws ClassCastException before anything is written. Nothing is
     * returned; all output goes into the builder.
     */
    override fun invoke(obj: Any?) {
        // Matching is by exact value 0 to 28. Any other value, such as -1 or 29, falls through to
        // the else branch, so an out-of-range id produces the memory_load definition instead of an
        // error.
        when (this.classId) {
            0 -> {
                val builder = obj as JsonObjectBuilder
                // Tool definitions put their keys in a fixed order: name, displayName, toolType,
                // description, an optional postToolRule, then parameters. The object builder keeps
                // insertion order, so the serialized JSON lists the keys in that order.
                builder.put("name", "file_list")
                builder.put("displayName", "列出文件")
                builder.put("toolType", "workspace")
                builder.put("description", "列出某个目录下的文件和子目录。")
                // putJsonObject creates an empty nested builder and runs AgentToolRouterLambda0(9)
                // on it, so the parameter schema for file_list comes from that instance. Changing
                // the number attaches a different schema.
                builder.putJsonObject("parameters", AgentToolRouterLambda0(9))
            }
            1 -> {
                // Appends six strings as JSON string elements in this order, producing a
                // six-element array that begins with volume.
                val builder = obj as JsonArrayBuilder
                builder.add("volume")
                builder.add("brightness")
                builder.add("torch")
                builder.add("vibrate")
                builder.add("wifi")
                builder.add("bluetooth")
            }
            2 -> {
                // Sixteen entries. wifi and bluetooth also appear in branch 1, but the two arrays
                // are built separately and share nothing.
                val builder = obj as JsonArrayBuilder
                builder.add("home")
                builder.add("wifi")
                builder.add("bluetooth")
                builder.add("app")
                builder.add("app_notifications")
                builder.add("notifications")
                builder.add("battery")
                builder.add("display")
                builder.add("sound")
                builder.add("location")
                builder.add("accessibility")
                builder.add("usage")
                builder.add("storage")
                builder.add("date_time")
                builder.add("language")
                builder.add("security")
            }
            3 -> {
                // Parameter properties of the subtask dispatch schema
                val builder = obj as JsonObjectBuilder
                // Inside each block the receiver is the nested property builder, so put writes
                // type and description into that property and not into the outer builder.
                builder.putJsonObject("instruction") {
                    put("type", "string")
                    put("description", "子任务的完整、自足指令，不要依赖主会话中未写入此处的上下文。")
                }
                builder.putJsonObject("taskId") {
                    put("type", "string")
                    // The 1-64 length and the character rules exist only in this description text;
                    // this schema declares no pattern or length bound for taskId.
                    put("description", "本次分派内唯一的任务 ID，1-64 个字母、数字、下划线、点或连字符；供 dependsOn 引用。")
                }
                builder.putJsonObject("dependsOn") {
                    put("type", "array")
                    // The element schema for dependsOn is written by
                    // AgentToolDefinitionsLambda10(17), so the item type is defined there and not
                    // here.
                    putJsonObject("items", AgentToolDefinitionsLambda10(17))
                    put("description", "必须先完成的任务 ID；系统等待这些任务并把其完整结果交给本任务。前置任务失败或跳过时本任务会跳过。不可循环或引用本次之外的任务。")
                }
                builder.putJsonObject("profileId") {
                    put("type", "string")
                    // The allowed values are whatever AgentToolRouterLambda0(17) appends to the
                    // enum array. The description below lists the roles by hand, and nothing in
                    // this code ties that list to the enum contents.
                    putJsonArray("enum", AgentToolRouterLambda0(17))
                    put("description", "角色：general 继承父级能力；explorer 只读探索；memory-curator 整理记忆；planner 只生成计划；mobile-operator 操作 Android；android-accessibility 操作 Android 界面；phone-communicator 准备通信草稿；file-transfer 导入和分享文件；android-diagnostics 只读诊断设备；workspace-coder 编辑工作区并运行验证；code-reviewer 只读审查代码；browser-researcher 只读网页；device-verifier 只读设备/上下文；scheduler 管理计划、提醒和日历。角色权限不设置运行轮数或 Token 预算。")
                }
            }
            4 -> {
                val builder = obj as JsonArrayBuilder
                // A one-element string array holding the same key that branch 3 declares first.
                builder.add("instruction")
            }
            5 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "file_search")
                builder.put("displayName", "搜索文件")
                builder.put("toolType", "workspace")
                builder.put("description", "在目录中递归搜索文件名或文本内容。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda10(3))
            }
            6 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "file_stat")
                builder.put("displayName", "查看文件信息")
                builder.put("toolType", "workspace")
                builder.put("description", "查看文件或目录的元信息。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(28))
            }
            7 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "file_move")
                builder.put("displayName", "移动文件")
                builder.put("toolType", "workspace")
                builder.put("description", "移动或重命名 workspace 中的文件。")
                // postToolRule is absent from file_list, file_search, file_stat, skills_list,
                // context_time_now and context_apps_query, so the key is optional in the output.
                builder.put("postToolRule", "移动后等待结果，再决定是否继续读取。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(10))
            }
            8 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "skills_list")
                builder.put("displayName", "列出 Skills")
                builder.put("toolType", "skill")
                builder.put("description", "列出当前可用的 skills 索引，包括 id、名称、路径和能力目录。用户询问有哪些 skills、某类 skill 是否已安装，或你想先查目录再决定读取 SKILL.md 时优先调用。")
                // Parameter schemas come from three classes: AgentToolDefinitionsLambda10,
                // AgentToolDefinitionsLambda45 and AgentToolRouterLambda0. An integer has meaning
                // only within its own class, so 8 here and AgentToolRouterLambda0(8) in branch 12
                // are separate schemas.
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(8))
            }
            9 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "context_time_now")
                builder.put("displayName", "查询当前时间")
                builder.put("toolType", "builtin")
                builder.put("description", "返回设备当前的精确本地时间、UTC 时间、时区、星期和毫秒时间戳。询问‘现在几点’或需要精确时分秒时调用。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(25))
            }
            10 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "skills_read")
                builder.put("displayName", "读取 Skill")
                builder.put("toolType", "skill")
                builder.put("description", "按 skill id、名称或路径读取某个已安装 skill 的 SKILL.md 正文和相关目录信息。当你知道某个 skill 可能相关，但本轮只掌握索引信息时调用。")
                builder.put("postToolRule", "读取 skill 后等待结果，再根据返回的正文、scripts、references、assets 路径决定下一步。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(21))
            }
            11 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "schedule_task_create")
                builder.put("displayName", "创建定时任务")
                builder.put("toolType", "schedule")
                // The rule that subagent is the only execution type is stated only in text. This
                // builder adds no enum for targetKind, and the actual fields come from
                // AgentToolDefinitionsLambda45(27).
                builder.put("description", "创建新的定时任务。`targetKind=subagent` 为唯一支持的执行类型；`subagentPrompt` 必须写成任务触发时要立即执行的动作，不要重复填写“每天几点提醒我/定时去做”这类调度描述。")
                builder.put("postToolRule", "创建完成后不要在同一轮继续调用其他工具；请等待工具结果，并通过 response 输出最终答复。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(27))
            }
            12 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "schedule_task_list")
                builder.put("displayName", "查看定时任务")
                builder.put("toolType", "schedule")
                builder.put("description", "查看当前已有的定时任务列表。执行后等待工具结果。")
                builder.put("postToolRule", "查看结果后再决定是否需要修改、删除或向用户总结。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(8))
            }
            13 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "schedule_task_update")
                builder.put("displayName", "修改定时任务")
                builder.put("toolType", "schedule")
                // Repeats the subagent-only rule from branch 11 in separate text, so changing that
                // rule means editing both description strings.
                builder.put("description", "修改已有定时任务的时间、标题、每日重复或启停状态。`targetKind=subagent` 为唯一支持的执行类型；更新后的 `subagentPrompt` 仍应描述触发时真正执行的动作，而不是再次描述调度本身。")
                builder.put("postToolRule", "修改完成后不要同轮回复，等待工具结果。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(12))
            }
            14 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "schedule_task_delete")
                builder.put("displayName", "删除定时任务")
                builder.put("toolType", "schedule")
                builder.put("description", "删除已有定时任务。执行后等待工具结果。")
                builder.put("postToolRule", "删除完成后等待工具结果，再输出最终回复。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(17))
            }
            15 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "alarm_reminder_create")
                builder.put("displayName", "创建提醒闹钟")
                builder.put("toolType", "alarm")
                // The exact_alarm and clock_app modes and the exact_alarm default are described
                // only in text; this builder records the wording and selects no mode itself.
                builder.put("description", "创建提醒闹钟。exact_alarm 模式使用 AlarmManager 精确提醒；clock_app 模式调用系统闹钟应用创建闹钟；若用户未明确指定，优先使用 exact_alarm。用于单纯提醒，不执行自动化任务。")
                builder.put("postToolRule", "创建后等待工具结果，再决定是否继续。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(18))
            }
            16 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "alarm_reminder_list")
                builder.put("displayName", "查看提醒闹钟")
                builder.put("toolType", "alarm")
                builder.put("description", "查看由本应用创建并托管的 exact_alarm 提醒闹钟列表。")
                builder.put("postToolRule", "查看结果后再决定是否删除或继续创建。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(19))
            }
            17 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "alarm_reminder_delete")
                builder.put("displayName", "删除提醒闹钟")
                builder.put("toolType", "alarm")
                builder.put("description", "按 alarmId 删除本应用创建并托管的 exact_alarm 提醒闹钟。")
                builder.put("postToolRule", "删除后等待工具结果，再向用户确认。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(15))
            }
            18 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "calendar_list")
                builder.put("displayName", "查看日历列表")
                builder.put("toolType", "calendar")
                builder.put("description", "查询设备日历账户列表，可用于选择 calendarId。")
                builder.put("postToolRule", "查看结果后再决定新建或管理日程。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(16))
            }
            19 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "calendar_event_create")
                builder.put("displayName", "创建日程")
                builder.put("toolType", "calendar")
                builder.put("description", "创建日历事件。用于管理日程，不触发自动化任务。")
                builder.put("postToolRule", "创建后等待工具结果，再向用户确认。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(24))
            }
            20 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "context_apps_query")
                builder.put("displayName", "查询已安装应用")
                builder.put("toolType", "builtin")
                builder.put("description", "查询设备已安装应用列表。需要应用包名或确认应用是否已安装时优先调用。")
                // context_apps_query is a builtin tool like context_time_now in branch 9, and
                // neither carries a postToolRule.
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda10(1))
            }
            21 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "calendar_event_list")
                builder.put("displayName", "查询日程")
                builder.put("toolType", "calendar")
                builder.put("description", "按时间范围、关键字、calendarId 查询日历事件。")
                builder.put("postToolRule", "查看结果后再决定是否更新或删除。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(4))
            }
            22 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "calendar_event_update")
                builder.put("displayName", "修改日程")
                builder.put("toolType", "calendar")
                builder.put("description", "按 eventId 修改日历事件。")
                builder.put("postToolRule", "修改后等待工具结果，再向用户同步。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(12))
            }
            23 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "calendar_event_delete")
                builder.put("displayName", "删除日程")
                builder.put("toolType", "calendar")
                builder.put("description", "按 eventId 删除日历事件。")
                builder.put("postToolRule", "删除后等待工具结果，再向用户确认。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(2))
            }
            24 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "music_playback_control")
                builder.put("displayName", "音乐播放控制")
                builder.put("toolType", "music")
                // The play-with-source and play-without-source behaviours, and the media-key
                // fallback, are described only here. The parameters, including action and source,
                // come from AgentToolRouterLambda0(11).
                builder.put("description", "控制安卓系统级音乐播放。action=play 且提供 source 时，会由应用前台媒体会话播放本地文件、omnibot workspace/public 文件、file/content Uri 或 http(s) 直链音频；play 不提供 source 时，退化为向系统当前播放器发送播放媒体键。pause/resume/stop/next/previous 会优先控制当前由本应用托管的音频播放，若没有本地会话则退化为发送系统媒体键；seek 和 status 仅针对本应用托管的播放会话。")
                builder.put("postToolRule", "执行后等待工具结果，再决定是否继续调整播放。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(11))
            }
            25 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "memory_search")
                builder.put("displayName", "检索记忆")
                builder.put("toolType", "memory")
                builder.put("description", "在 workspace 记忆中检索与当前问题相关的长期/短期记忆。优先使用向量召回，配置缺失时自动降级词法检索。写入新记忆前可先检索，避免重复沉淀。")
                builder.put("postToolRule", "读取结果后再决定是否写入新的短期或长期记忆。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(22))
            }
            26 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "memory_write_daily")
                builder.put("displayName", "写入当日记忆")
                builder.put("toolType", "memory")
                // The short-memory path and its date pattern are literal text inside the
                // description; nothing in this code builds that file name.
                builder.put("description", "把需要跨会话保留的用户偏好、关键决定、任务进度或外部标识写入当日短期记忆 `.omnibot/memory/short-memories/YY-MM-DD.md`。仅在任务或用户明确需要持久化该事实时调用。")
                builder.put("postToolRule", "写入成功后再继续执行其他步骤。")
                builder.putJsonObject("parameters", AgentToolRouterLambda0(1))
            }
            27 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "memory_upsert_longterm")
                builder.put("displayName", "沉淀长期记忆")
                builder.put("toolType", "memory")
                // Names memory_write_daily, the tool defined in branch 26, so renaming that tool
                // leaves this text pointing at the old name.
                builder.put("description", "把跨会话稳定、可复用的结论(稳定偏好、长期约束、身份事实)写入 `.omnibot/memory/MEMORY.md`。仅用于有长期价值的信息；一次性过程细节请改用 `memory_write_daily` 写短期。")
                builder.put("postToolRule", "写入后等待工具结果，再向用户确认。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(16))
            }
            28 -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "memory_rollup_day")
                builder.put("displayName", "整理当日记忆")
                builder.put("toolType", "memory")
                // Says the default day is today, but that default lives only in this text; the
                // parameter schema comes from AgentToolDefinitionsLambda45(26).
                builder.put("description", "整理某一天短期记忆并按策略沉淀到长期记忆。默认整理今天。")
                builder.put("postToolRule", "整理后等待工具结果，再决定是否补充长期记忆。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(26))
            }
            else -> {
                val builder = obj as JsonObjectBuilder
                builder.put("name", "memory_load")
                builder.put("displayName", "加载长期记忆")
                builder.put("toolType", "memory")
                // Tells the model that slugs come from memory_search hits (branch 25). The slug
                // parameter schema itself is built by AgentToolDefinitionsLambda45(29).
                builder.put("description", "按 slug 加载完整的长期记忆条目正文。slug 来自 memory_search 返回的长期记忆命中。")
                builder.put("postToolRule", "读取后再决定是否需要进一步检索或写入。")
                builder.putJsonObject("parameters", AgentToolDefinitionsLambda45(29))
            }
        }
    }
}
