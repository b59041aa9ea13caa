package cn.com.cyvera.bot.agent.personal

import android.hardware.Sensor
import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.bot.agent.AgentToolDefinitions
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The personal-context tools the model sees ({type: function, function: {name, displayName, description, parameters, toolType}}). */
object PersonalContextTools {
    /** Sensor names the model may read once → their Android sensor types. */
    private val SENSORS = linkedMapOf(
        "light" to Sensor.TYPE_LIGHT,
        "pressure" to Sensor.TYPE_PRESSURE,
        "proximity" to Sensor.TYPE_PROXIMITY,
        "ambient_temperature" to Sensor.TYPE_AMBIENT_TEMPERATURE,
        "relative_humidity" to Sensor.TYPE_RELATIVE_HUMIDITY,
        "accelerometer" to Sensor.TYPE_ACCELEROMETER,
        "gyroscope" to Sensor.TYPE_GYROSCOPE,
        "magnetic_field" to Sensor.TYPE_MAGNETIC_FIELD,
        "step_counter" to Sensor.TYPE_STEP_COUNTER,
    )

    fun supportedSensorType(name: String): Int? = SENSORS[name]

    /** The image a tool result carries for the chat, if any. */
    fun chatImageArtifact(data: Map<String, Any?>): AgentWorkspaceManager.WorkspaceArtifact? =
        data["artifact"] as? AgentWorkspaceManager.WorkspaceArtifact

    private val range = arrayOf("startAt" to "string", "endAt" to "string", "limit" to "integer", "offset" to "integer")

    /** name → (display name zh, en; description zh, en; parameters). */
    private val TOOLS: Map<String, List<Any>> = linkedMapOf(
        "context_capabilities" to listOf("个人数据权限", "Personal Context Access", "列出各类个人数据（日历、通讯录、通知、位置、传感器等）当前的授权状态。", "List the access status of each kind of personal data (calendar, contacts, notifications, location, sensors, ...).", params(emptyList())),
        "context_notifications_query" to listOf("查询通知", "Query Notifications", "查询通知监听记录的最近通知（最多保留七天），可按时间范围（ISO-8601）和包名过滤，分页返回。", "Query the notifications the listener recorded (kept seven days), by ISO-8601 time range and package name, paged.", params(emptyList(), *range, "packageName" to "string")),
        "context_calendar_events" to listOf("查询日程", "Query Calendar Events", "查询设备日历在时间范围（ISO-8601）内的日程，分页返回。", "Query the device calendar's events in an ISO-8601 time range, paged.", params(emptyList(), *range)),
        "context_sensor_read" to listOf("读取传感器", "Read Sensor", "经用户同意后读取一次传感器数据，不做后台监测。", "Read one sensor sample after the user approves; no background monitoring.", params(listOf("sensor"), "sensor" to "string:" + SENSORS.keys.joinToString("|"))),
    )

    private fun params(required: List<String>, vararg properties: Pair<String, String>): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            for ((name, spec) in properties) putJsonObject(name) {
                put("type", spec.substringBefore(':'))
                if (':' in spec) putJsonArray("enum") { spec.substringAfter(':').split('|').forEach { add(JsonPrimitive(it)) } }
            }
        }
        putJsonArray("required") { required.forEach { add(it) } }
    }

    fun definitions(locale: PromptLocale): List<JsonObject> {
        val localize = AgentToolDefinitions.localizer(locale)
        return TOOLS.map { (name, spec) ->
            buildJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", name)
                    put("displayName", localize(spec[0] as String, spec[1] as String))
                    put("description", localize(spec[2] as String, spec[3] as String))
                    put("parameters", spec[4] as JsonObject)
                    put("toolType", "context")
                }
            }
        }
    }
}
