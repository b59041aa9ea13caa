/*
 * Builds the JSON Schema that describes the privileged-action tool's arguments, using
 * kotlinx.serialization builders. An instance with classId 0 writes the outer object. It then
 * hands a second instance with classId 1 to putJsonObject, and that instance writes the "action"
 * and "arguments" properties into the nested builder. Every description comes from localize, which
 * is called with the Chinese text first and the English text second.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AgentToolDefinitionsPrivilegedActionSchema(private val localize: (String, String) -> String, private val enumValues: List<String>, private val classId: Int) : Function1<JsonObjectBuilder, Unit> {
  // classId 0 builds the parameters object, any other value fills in its properties.
  override operator fun invoke(builder: JsonObjectBuilder) {
    when (classId) {
            0 -> {
                builder.put("type", "object")
                // The nested instance reuses the same localize and enumValues, so the action enum
                // under properties is exactly the list given to this constructor.
                builder.putJsonObject("properties", AgentToolDefinitionsPrivilegedActionSchema(localize, enumValues, 1))
                // The entries of the required array come from AgentToolDefinitionsLambda16 with
                // argument 8, not from this class.
                builder.putJsonArray("required", AgentToolDefinitionsLambda16(8))
            }
            else -> {
                builder.put("action", buildJsonObject {
                    put("type", "string")
                    put("description", localize(
                        "要执行的高级动作。设备状态查询/切换使用 device_control.get_state/set_state 与 target/enabled；亮度、音量使用 percent；息屏使用 seconds；查询显示/声音使用 get_display/get_sound。",
                        "The privileged action to run. Use device_control.get_state/set_state with target/enabled, set_brightness/set_volume with percent, set_screen_timeout with seconds, and get_display/get_sound for queries."
                    ))
                    // Values are added in list order, and duplicates are kept. An empty enumValues
                    // list produces an empty "enum" array.
                    putJsonArray("enum") { enumValues.forEach { add(it) } }
                })
                builder.putJsonObject("arguments", AgentToolDefinitionsPropertyBuilder(localize, 1))
            }
        }
  }
}
