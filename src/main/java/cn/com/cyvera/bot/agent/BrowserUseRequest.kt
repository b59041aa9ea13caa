/*
 * Turns a JSON object of tool arguments into a BrowserUseRequest for one browser action, or
 * returns null after reporting a diagnostic through AgentToolRouter. fromJson first resolves the
 * action and rejects a half-given coordinate pair. It then reads every optional field by its
 * snake_case key and finally runs the checks for that action. The companion parser and the
 * instance helper hasSelectorOrCoordinates share one rule: a non-blank selector or a full
 * coordinate pair counts as a target.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Immutable holder for one browser action. Each field mirrors a snake_case JSON key, and a field
 * left unset keeps its default, so only fromJson decides which fields must be present.
 */
internal data class BrowserUseRequest(
    val toolTitle: String,
    val action: BrowserUseAction,
    val text: String? = null,
    val url: String? = null,
    val userAgent: BrowserUserAgentProfile? = null,
    val script: String? = null,
    val coordinateX: Int? = null,
    val coordinateY: Int? = null,
    val amount: Int? = null,
    val keywords: List<String> = emptyList(),
    val itemSelector: String? = null,
    val direction: String? = null,
    val tabId: Int? = null,
    val selector: String? = null,
    val fuzzy: Boolean = true,
    val readImage: Boolean = false,
    val key: String? = null,
    val timeoutMs: Long? = null,
    val maxDepth: Int? = null,
    val scrollCount: Int? = null
) {
    companion object {
        /**
         * Returns null at the first failed check and reports exactly one diagnostic message for
         * it. A key whose value is an object or array, other than keywords, makes jsonPrimitive
         * throw rather than return null.
         */
        fun fromJson(obj: JsonObject): BrowserUseRequest? {
            val action = BrowserUseAction.fromWire(obj["action"]?.jsonPrimitive?.contentOrNull)
            if (action == null) {
                AgentToolRouter.reportAgentDiagnosticMessage("browser_use action 非法或缺失")
                return null
            }

            // A blank or missing tool_title falls back to the action's wire name, so a title of "
            // " becomes action.wireName.
            val toolTitle = obj["tool_title"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                ?: action.wireName
            val reportedCoordinateX = obj["coordinate_x"]?.jsonPrimitive?.intOrNull
            val reportedCoordinateY = obj["coordinate_y"]?.jsonPrimitive?.intOrNull
            // Both coordinates must be present or both absent. For example, coordinate_x = 10 with
            // no coordinate_y is rejected here. A non-integer coordinate reads as null, so it
            // counts as absent.
            if ((reportedCoordinateX == null) != (reportedCoordinateY == null)) {
                AgentToolRouter.reportAgentDiagnosticMessage("coordinate_x 和 coordinate_y 必须同时提供")
                return null
            }

            // Absent or wrongly typed booleans fall back to the defaults, fuzzy true and
            // read_image false. A timeout_ms of zero or less is stored as null, so the
            // wait_for_selector check later treats it the same as a missing value.
            val request = BrowserUseRequest(
                toolTitle = toolTitle,
                action = action,
                text = obj["text"]?.jsonPrimitive?.contentOrNull,
                url = obj["url"]?.jsonPrimitive?.contentOrNull,
                userAgent = BrowserUserAgentProfile.fromWire(obj["user_agent"]?.jsonPrimitive?.contentOrNull),
                script = obj["script"]?.jsonPrimitive?.contentOrNull,
                coordinateX = reportedCoordinateX,
                coordinateY = reportedCoordinateY,
                amount = obj["amount"]?.jsonPrimitive?.intOrNull,
                // Accepts either a JSON array or a whitespace-separated string.
                keywords = when (val element = obj["keywords"]) {
                    // For an array, non-primitive items are dropped, and so are blank or null
                    // items. A string such as " a  b " splits on whitespace runs into ["a", "b"].
                    null, JsonNull -> emptyList()
                    is JsonArray -> element.mapNotNull { item ->
                        (item as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                    }
                    is JsonPrimitive -> element.contentOrNull?.trim()
                        ?.split(Regex("\\s+"))
                        ?.mapNotNull { part -> part.trim().takeIf { it.isNotEmpty() } }
                        ?: emptyList()
                    else -> emptyList()
                },
                itemSelector = obj["item_selector"]?.jsonPrimitive?.contentOrNull,
                direction = obj["direction"]?.jsonPrimitive?.contentOrNull,
                tabId = obj["tab_id"]?.jsonPrimitive?.intOrNull,
                selector = obj["selector"]?.jsonPrimitive?.contentOrNull,
                fuzzy = obj["fuzzy"]?.jsonPrimitive?.booleanOrNull ?: true,
                readImage = obj["read_image"]?.jsonPrimitive?.booleanOrNull ?: false,
                key = obj["key"]?.jsonPrimitive?.contentOrNull,
                timeoutMs = obj["timeout_ms"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0L },
                maxDepth = obj["max_depth"]?.jsonPrimitive?.intOrNull,
                scrollCount = obj["scroll_count"]?.jsonPrimitive?.intOrNull
            )

            // Only the actions listed here have required fields. Every other action is accepted
            // once the fields above are parsed.
            when (action) {
                BrowserUseAction.NAVIGATE -> {
                    if (request.url.isNullOrBlank()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("navigate 缺少 url")
                        return null
                    }
                }
                BrowserUseAction.FETCH -> {
                    if (request.url.isNullOrBlank()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("fetch 缺少 url")
                        return null
                    }
                }
                BrowserUseAction.SET_USER_AGENT -> {
                    if (request.userAgent == null) {
                        AgentToolRouter.reportAgentDiagnosticMessage("set_user_agent 缺少 user_agent")
                        return null
                    }
                }
                // The coordinate check above already guarantees that coordinates come as a pair. A
                // blank selector together with no coordinates fails this check.
                BrowserUseAction.CLICK,
                BrowserUseAction.HOVER -> {
                    if (!request.hasSelectorOrCoordinates()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("${action.wireName} 需要 selector 或 coordinate_x/coordinate_y")
                        return null
                    }
                }
                // text is checked before the target, so a request that lacks both reports only the
                // missing text.
                BrowserUseAction.TYPE -> {
                    if (request.text.isNullOrBlank()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("type 缺少 text")
                        return null
                    }
                    if (!request.hasSelectorOrCoordinates()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("type 需要 selector 或 coordinate_x/coordinate_y")
                        return null
                    }
                }
                BrowserUseAction.EXECUTE_JS -> {
                    if (request.script.isNullOrBlank()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("execute_js 缺少 script")
                        return null
                    }
                }
                BrowserUseAction.SCROLL -> {
                    // Smart casting works here because amount is a val of this class. A zero or
                    // negative amount is rejected just like a missing one.
                    if (request.amount == null || request.amount <= 0) {
                        AgentToolRouter.reportAgentDiagnosticMessage("scroll 需要提供正数 amount")
                        return null
                    }
                }
                // scroll_count is validated before amount, so only the scroll_count message is
                // reported when both are invalid.
                BrowserUseAction.SCROLL_AND_COLLECT -> {
                    if (request.scrollCount == null || request.scrollCount <= 0) {
                        AgentToolRouter.reportAgentDiagnosticMessage("scroll_and_collect 需要提供正数 scroll_count")
                        return null
                    }
                    if (request.amount == null || request.amount <= 0) {
                        AgentToolRouter.reportAgentDiagnosticMessage("scroll_and_collect 需要提供正数 amount")
                        return null
                    }
                }
                BrowserUseAction.GET_BACKBONE -> {
                    if (request.maxDepth == null || request.maxDepth <= 0) {
                        AgentToolRouter.reportAgentDiagnosticMessage("get_backbone 需要提供正数 max_depth")
                        return null
                    }
                }
                BrowserUseAction.PRESS_KEY -> {
                    if (request.key.isNullOrBlank()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("press_key 缺少 key")
                        return null
                    }
                }
                BrowserUseAction.WAIT_FOR_SELECTOR -> {
                    if (request.selector.isNullOrBlank()) {
                        AgentToolRouter.reportAgentDiagnosticMessage("wait_for_selector 缺少 selector")
                        return null
                    }
                    // Because parsing already turned non-positive values into null, this branch in
                    // practice fires only for a missing or invalid timeout_ms.
                    if (request.timeoutMs == null || request.timeoutMs <= 0L) {
                        AgentToolRouter.reportAgentDiagnosticMessage("wait_for_selector 需要提供正数 timeout_ms")
                        return null
                    }
                }
                else -> Unit
            }

            // Reached only when every check for the action has passed.
            return request
        }
    }

    /**
     * A selector made only of whitespace does not count as a target. For example, selector " "
     * with coordinates (5, 7) still returns true because of the coordinates.
     */
    fun hasSelectorOrCoordinates(): Boolean {
        return !selector.isNullOrBlank() || (coordinateX != null && coordinateY != null)
    }
}
