/*
 * Builds the JSON Schema for the privileged shell-exec tool's parameters: a string sessionId, a
 * string command and an integer timeoutSeconds. The classId 0 instance writes the object type and
 * the required list. It then passes a classId 1 copy of itself to putJsonObject, so the three
 * properties land inside "properties". Each description is picked by localize from a Chinese text
 * and an English text.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AgentToolDefinitionsPrivilegedExecSchema(private val localize: (String, String) -> String, private val classId: Int) : Function1<JsonObjectBuilder, Unit> {
  // classId 0 builds the parameters object, any other value fills in its properties.
  override operator fun invoke(builder: JsonObjectBuilder) {
    when (classId) {
            0 -> {
                builder.put("type", "object")
                builder.putJsonObject("properties", AgentToolDefinitionsPrivilegedExecSchema(localize, 1))
                // The required array's contents come from AgentToolDefinitionsLambda16 with
                // argument 7, not from this class.
                builder.putJsonArray("required", AgentToolDefinitionsLambda16(7))
            }
            else -> {
                // The description ties this tool to android_privileged_session_start, whose
                // returned id is the value expected here.
                builder.put("sessionId", buildJsonObject {
                    put("type", "string")
                    put("description", localize(
                        "`android_privileged_session_start` 返回的 sessionId。",
                        "The sessionId returned by `android_privileged_session_start`."
                    ))
                })
                builder.put("command", buildJsonObject {
                    put("type", "string")
                    put("description", localize("要执行的 shell 命令。", "The shell command to execute."))
                })
                // The schema sets no minimum or maximum, so zero or negative values are not
                // excluded by the schema itself.
                builder.put("timeoutSeconds", buildJsonObject {
                    put("type", "integer")
                    put("description", localize(
                        "可选：等待该命令完成的超时时间（秒）。省略时由执行环境决定。",
                        "Optional timeout in seconds while waiting for the command to finish. The execution environment decides when omitted."
                    ))
                })
            }
        }
  }
}
