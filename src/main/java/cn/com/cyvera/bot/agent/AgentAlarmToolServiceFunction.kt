package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Parameter schemas chosen by classId, their texts picked by the localizer (zh, en): 5 (session
 * read) and 6 (session stop) take the sessionId of a privileged shell session.
 */
class AgentAlarmToolServiceFunction(
    private val classId: Int,
    private val localize: AgentToolDefinitionsLambda54,
) : Function1<JsonObjectBuilder, Unit> {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "object")
        builder.putJsonObject("properties") {
            putJsonObject("sessionId") {
                put("type", "string")
                put(
                    "description",
                    localize(
                        "`android_privileged_session_start` 返回的 sessionId。",
                        "The sessionId returned by `android_privileged_session_start`.",
                    ) as String,
                )
            }
        }
        builder.putJsonArray("required") { add("sessionId") }
    }
}
