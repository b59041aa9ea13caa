/*
 * Builds JSON Schema fragments for agent tool arguments by writing keys into a
 * kotlinx.serialization JsonObjectBuilder. Because an instance is a function of the builder, it
 * can be passed wherever a builder lambda is expected or be invoked directly. The constructor's
 * kind picks the fragment. Kind 1 nests a fresh kind 2 instance inside its "properties" object, so
 * the arguments object and its field list share one localized function. Every description comes
 * from localized, which is handed a Chinese text and then an English text and returns the string
 * that is stored.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// kind 0: percent schema, 1: action arguments object, 2: its properties, otherwise: screen timeout seconds schema.
class AgentToolDefinitionsPropertyBuilder(
    private val localized: (String, String) -> String,
    private val kind: Int
) : (JsonObjectBuilder) -> Unit {
    /**
     * Writes into the builder the caller passes in and returns nothing, so the caller owns the
     * surrounding object and any keys already in it.
     */
    override fun invoke(builder: JsonObjectBuilder) {
        // Only 0, 1 and 2 are matched exactly; any other Int, such as 3 or -1, falls through to
        // the screen timeout branch.
        when (kind) {
            // Standalone percent schema. JSON Schema minimum and maximum are inclusive, so 0 and
            // 100 are valid while 101 is rejected.
            0 -> {
                builder.put("type", "integer")
                builder.put("minimum", 0)
                builder.put("maximum", 100)
                builder.put("description", localized("set_brightness/set_volume 的百分比。", "Percentage for set_brightness/set_volume."))
            }
            // Schema for the whole arguments object: a nested properties map plus a closed set of
            // keys.
            1 -> {
                builder.put("type", "object")
                builder.putJsonObject("properties") {
                    // Writes into the putJsonObject receiver (this), not into the outer builder,
                    // so the field schemas land under "properties". It reuses the same localized
                    // function, so every description follows one language choice.
                    AgentToolDefinitionsPropertyBuilder(localized, 2).invoke(this)
                }
                // With additionalProperties false, a JSON Schema validator rejects any argument
                // key that kind 2 does not list. A new action field therefore has to be added
                // there before it can pass validation.
                builder.put("additionalProperties", false)
                builder.put(
                    "description",
                    localized(
                        "动作参数对象。typed action 只传该 action 需要的字段；当 `action=shell.exec` 时，在这里传入 `command`、可选 `timeoutSeconds`、`workingDirectory`、`environment`。需要授权时由 ACP 客户端统一请求确认。",
                        "Arguments object for the selected action. For typed actions, only include the fields that action needs. When `action=shell.exec`, provide `command`, optional `timeoutSeconds`, `workingDirectory`, and `environment`. Permission is requested through the standard ACP client boundary when needed.",
                    ),
                )
            }
            // Field schemas keyed by argument name. No "required" array is written, so the schema
            // alone accepts any subset of these keys, including an empty object.
            2 -> {
                builder.put(
                    "packageName",
                    buildJsonObject {
                        put("type", "string")
                        put(
                            "description",
                            localized("目标应用包名，例如 com.example.app。", "Target application package name, for example com.example.app."),
                        )
                    },
                )
                builder.put(
                    "activityName",
                    buildJsonObject {
                        put("type", "string")
                        put(
                            "description",
                            localized("可选的完整 Activity 组件名；不传则启动应用的 Launcher。", "Optional fully-qualified Activity component; omit it to launch the app's Launcher activity."),
                        )
                    },
                )
                builder.put(
                    "permission",
                    buildJsonObject {
                        put("type", "string")
                        put(
                            "description",
                            localized("要授予或撤销的 Android 权限名。", "Android permission name to grant or revoke."),
                        )
                    },
                )
                builder.put(
                    "mode",
                    buildJsonObject {
                        put("type", "string")
                        put(
                            "description",
                            localized(
                                "AppOps 模式，或 set_do_not_disturb 的 off/priority/silent/alarms。",
                                "AppOps mode, or off/priority/silent/alarms for set_do_not_disturb.",
                            ),
                        )
                    },
                )
                builder.put(
                    "op",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("AppOps 操作名。", "AppOps operation name."))
                    },
                )
                builder.put(
                    "namespace",
                    buildJsonObject {
                        put("type", "string")
                        put(
                            "description",
                            localized("允许的 Android settings 命名空间。", "Allowed Android settings namespace."),
                        )
                    },
                )
                // key serves both settings writes and device key presses, so one description
                // covers both uses.
                builder.put(
                    "key",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("settings key 或设备按键名。", "Settings key or device key name."))
                    },
                )
                builder.put(
                    "value",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("要写入 settings 的值。", "Value to write to settings."))
                    },
                )
                builder.put(
                    "enabled",
                    buildJsonObject {
                        put("type", "boolean")
                        put("description", localized("是否启用该设备功能。", "Whether to enable the device feature."))
                    },
                )
                // The enum limits target to five toggle names; any other string, such as "nfc",
                // fails validation.
                builder.put(
                    "target",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("get_state/set_state 的系统开关。", "System toggle for get_state/set_state."))
                        putJsonArray("enum") {
                            add("wifi")
                            add("bluetooth")
                            add("location")
                            add("flashlight")
                            add("do_not_disturb")
                        }
                    },
                )
                // Same range and description as the kind 0 fragment, but written as a separate
                // literal, so changing one does not change the other.
                builder.put(
                    "percent",
                    buildJsonObject {
                        put("type", "integer")
                        put("minimum", 0)
                        put("maximum", 100)
                        put("description", localized("set_brightness/set_volume 的百分比。", "Percentage for set_brightness/set_volume."))
                    },
                )
                builder.put(
                    "stream",
                    buildJsonObject {
                        put("type", "string")
                        putJsonArray("enum") {
                            add("music")
                            add("ring")
                            add("alarm")
                            add("notification")
                        }
                        put("description", localized("set_volume 的音量通道。", "Audio stream for set_volume."))
                    },
                )
                // 15 to 1800 inclusive. The same bounds are written again in the else branch, and
                // changing one leaves the other as it is.
                builder.put(
                    "seconds",
                    buildJsonObject {
                        put("type", "integer")
                        put("minimum", 15)
                        put("maximum", 1_800)
                        put("description", localized("set_screen_timeout 的息屏等待秒数。", "Screen timeout in seconds for set_screen_timeout."))
                    },
                )
                builder.put(
                    "text",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("要输入到设备的文本。", "Text to input on the device."))
                    },
                )
                builder.put(
                    "name",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("要读取的属性名。", "Property name to read."))
                    },
                )
                // prop describes the same thing as name and is kept only as a compatibility field;
                // the schema does not stop both from being sent together.
                builder.put(
                    "prop",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("兼容的属性名字段。", "Compatibility property-name field."))
                    },
                )
                builder.put(
                    "service",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("要读取的 dumpsys 服务名。", "dumpsys service name to read."))
                    },
                )
                builder.put(
                    "buffer",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("logcat 缓冲区，默认 main。", "logcat buffer, default main."))
                    },
                )
                // lines has no minimum or maximum, so the schema accepts any integer, including 0
                // or a negative value.
                builder.put(
                    "lines",
                    buildJsonObject {
                        put("type", "integer")
                        put("description", localized("返回的日志行数。", "Number of log lines to return."))
                    },
                )
                // The schema does not link command to the action value, so it validates alongside
                // any action. Only the description limits it to shell.exec.
                builder.put(
                    "command",
                    buildJsonObject {
                        put("type", "string")
                        put(
                            "description",
                            localized("仅当 action=shell.exec 时填写；launch_activity 不使用 command。", "Use only when action=shell.exec; launch_activity does not use command."),
                        )
                    },
                )
                builder.put(
                    "timeoutSeconds",
                    buildJsonObject {
                        put("type", "integer")
                        put("description", localized("可选：shell.exec 超时秒数。省略时由执行环境决定。", "Optional shell.exec timeout in seconds. The execution environment decides when omitted."))
                    },
                )
                builder.put(
                    "workingDirectory",
                    buildJsonObject {
                        put("type", "string")
                        put("description", localized("shell.exec 的工作目录。", "Working directory for shell.exec."))
                    },
                )
                // environment is a map with string values. The nested additionalProperties types
                // every entry, so {"PATH": "/bin"} passes and {"N": 1} does not.
                builder.put(
                    "environment",
                    buildJsonObject {
                        put("type", "object")
                        put("description", localized("shell.exec 的环境变量。", "Environment variables for shell.exec."))
                        putJsonObject("additionalProperties") {
                            put("type", "string")
                        }
                    },
                )
            }
            else -> {
                // Default branch: a standalone screen timeout schema matching the seconds field of
                // kind 2.
                builder.put("type", "integer")
                builder.put("minimum", 15)
                builder.put("maximum", 1_800)
                builder.put("description", localized("set_screen_timeout 的息屏等待秒数。", "Screen timeout in seconds for set_screen_timeout."))
            }
        }
    }
}
