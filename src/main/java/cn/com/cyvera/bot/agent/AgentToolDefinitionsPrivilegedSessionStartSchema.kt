/*
 * Builds the JSON Schema for starting a privileged session, with three properties: sessionName,
 * workingDirectory and environment. The classId 0 instance writes the object type and nests a
 * classId 1 copy of itself under "properties", which fills in the three entries. Unlike the action
 * and exec schemas, this one writes no "required" array, so an empty argument object satisfies it.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AgentToolDefinitionsPrivilegedSessionStartSchema(private val localize: (String, String) -> String, private val classId: Int) : Function1<JsonObjectBuilder, Unit> {
  // classId 0 builds the parameters object, any other value fills in its properties.
  override operator fun invoke(builder: JsonObjectBuilder) {
    when (classId) {
            0 -> {
                builder.put("type", "object")
                // No required list follows, which matches the descriptions that mark every field
                // as optional.
                builder.putJsonObject("properties", AgentToolDefinitionsPrivilegedSessionStartSchema(localize, 1))
            }
            else -> {
                builder.put("sessionName", buildJsonObject {
                    put("type", "string")
                    put("description", localize("可选，会话名称。未传时自动生成。", "Optional session name. Generated automatically when omitted."))
                })
                builder.put("workingDirectory", buildJsonObject {
                    put("type", "string")
                    put("description", localize(
                        "可选，会话初始工作目录。建议使用 Android 设备上的绝对路径。",
                        "Optional initial working directory. Prefer an absolute path on the Android device filesystem."
                    ))
                })
                builder.put("environment", buildJsonObject {
                    put("type", "object")
                    put("description", localize("可选，启动时要注入的环境变量映射。", "Optional environment variables to inject when the session starts."))
                    // additionalProperties constrains each value in the environment map, and its
                    // schema comes from AgentToolDefinitionsLambda16 with argument 29.
                    putJsonObject("additionalProperties", AgentToolDefinitionsLambda16(29))
                })
            }
        }
  }
}
