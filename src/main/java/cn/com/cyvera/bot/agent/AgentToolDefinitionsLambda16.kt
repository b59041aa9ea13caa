/*
 * Writes fragments of the agent's tool JSON schemas into kotlinx.serialization builders, one
 * fragment per classId. An instance is passed to a builder function such as putJsonObject or
 * putJsonArray, which calls invoke with the builder it is filling. Three cases write a whole tool
 * entry and hand its nested parameters object to another selector-driven builder. One case writes
 * an object schema, and the rest write required-key lists, enum values or a single type field.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Holds only the selector, so instances with the same classId always write the same fragment; the
 * result is a side effect on the builder, never a return value.
 */
class AgentToolDefinitionsLambda16(
    val classId: Int,
) : Function1<Any?, Unit> {
    /**
     * The cast in each branch is the only check on p1: an array builder given to an object case,
     * the reverse, or a null p1 throws ClassCastException.
     */
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                // Writes the full image_generate entry; its parameters object is filled by
                // AgentToolRouterLambda0 with selector 3.
                val imageParams = p1 as JsonObjectBuilder
                imageParams.put("name", "image_generate")
                imageParams.put("displayName", "Generate Image")
                imageParams.put("toolType", "workspace")
                imageParams.put(
                    "description",
                    "Generate one image with the configured OpenAI-compatible image provider and save it " +
                        "as a workspace file. Prefer this over file_write for AI-created raster artwork."
                )
                imageParams.put(
                    "postToolRule",
                    "Wait for the generated file result before reading, editing, or packaging it."
                )
                imageParams.putJsonObject("parameters", AgentToolRouterLambda0(3))
            }

            1 -> {
                // Required keys; the order of add calls is the order they appear in the JSON
                // array.
                val imageRequired = p1 as JsonArrayBuilder
                imageRequired.add("prompt")
                imageRequired.add("outputPath")
            }

            2 -> {
                // Cases 5 and 6 write this same one-element list, so the three selectors give
                // identical output.
                val terminalRequired = p1 as JsonArrayBuilder
                terminalRequired.add("sessionId")
            }

            3 -> {
                // Writes four property schemas. Case 4 marks only query as required. The Chinese
                // descriptions say that path defaults to the current workspace and caseSensitive
                // defaults to false. They also say that omitting maxResults returns the full
                // result.
                val subagentProperties = p1 as JsonObjectBuilder
                subagentProperties.putJsonObject("path") {
                    put("type", "string")
                    put("description", "搜索起始目录，默认当前 workspace。")
                }
                subagentProperties.putJsonObject("query") {
                    put("type", "string")
                    put("description", "要搜索的关键词。")
                }
                subagentProperties.putJsonObject("caseSensitive") {
                    put("type", "boolean")
                    put("description", "是否区分大小写，默认 false。")
                }
                subagentProperties.putJsonObject("maxResults") {
                    put("type", "integer")
                    put("description", "可选，最多返回多少项。省略时返回执行环境提供的完整结果。")
                }
            }

            4 -> {
                val subagentRequired = p1 as JsonArrayBuilder
                subagentRequired.add("query")
            }

            5 -> {
                val terminalWriteRequired = p1 as JsonArrayBuilder
                terminalWriteRequired.add("sessionId")
            }

            6 -> {
                val terminalViewRequired = p1 as JsonArrayBuilder
                terminalViewRequired.add("sessionId")
            }

            7 -> {
                val timerRequired = p1 as JsonArrayBuilder
                timerRequired.add("sessionId")
                timerRequired.add("command")
            }

            8 -> {
                val androidRequired = p1 as JsonArrayBuilder
                androidRequired.add("action")
                androidRequired.add("arguments")
            }

            9 -> {
                val buildRequired = p1 as JsonArrayBuilder
                buildRequired.add("proot")
                buildRequired.add("termux")
            }

            10 -> {
                // A schema that places this array under a property's enum key limits that property
                // to exactly these three strings.
                val formatEnum = p1 as JsonArrayBuilder
                formatEnum.add("png")
                formatEnum.add("webp")
                formatEnum.add("jpeg")
            }

            11 -> {
                val contextEnum = p1 as JsonArrayBuilder
                contextEnum.add("subagent")
            }

            12 -> {
                val statusEnum = p1 as JsonArrayBuilder
                statusEnum.add("exact_alarm")
                statusEnum.add("clock_app")
            }

            13 -> {
                val profileEnum = p1 as JsonArrayBuilder
                // Unlike the fixed enum cases, the values are read from SubagentProfileRegistry at
                // call time, one id per entry of byId.values in that map's iteration order; an
                // empty registry yields an empty enum array.
                SubagentProfileRegistry.byId.values.toList().forEach { profileEnum.add(it.id) }
            }

            14 -> {
                // Writes the sticker_search entry; its Chinese description says the returned image
                // is not yet sent and that the model should quote artifact.renderMarkdown once in
                // the final reply. It also says not to upload the user's words or private data,
                // and to fall back to text without retrying on failure. Parameters come from
                // AgentToolDefinitionsLambda45 with selector 23.
                val buildParams = p1 as JsonObjectBuilder
                buildParams.put("name", "sticker_search")
                buildParams.put("displayName", "搜索聊天表情包")
                buildParams.put("toolType", "workspace")
                buildParams.put(
                    "description",
                    "按简短情绪或动作关键词搜索并下载一张经过格式校验的聊天表情包，支持静态图片与 GIF。" +
                        "适合自然的玩笑、庆祝或鼓励场景，也可响应用户明确的表情包请求。返回图片尚未发送；" +
                        "合适时在最终回复中原样引用返回的 artifact.renderMarkdown 一次。不要上传用户原话或隐私，" +
                        "不要把搜索当作已发送，失败时继续文字回复，不要循环重试。"
                )
                buildParams.putJsonObject("parameters", AgentToolDefinitionsLambda45(23))
            }

            15 -> {
                // Case 23 writes this same integer type fragment; the else branch writes the
                // string counterpart.
                val summonProperties = p1 as JsonObjectBuilder
                summonProperties.put("type", "integer")
            }

            16 -> {
                val gaussianEnum = p1 as JsonArrayBuilder
                gaussianEnum.add("auto")
                gaussianEnum.add("transparent")
                gaussianEnum.add("opaque")
            }

            17 -> {
                val depthFovEnum = p1 as JsonArrayBuilder
                depthFovEnum.add("auto")
                depthFovEnum.add("low")
                depthFovEnum.add("medium")
                depthFovEnum.add("high")
            }

            18 -> {
                // Twenty-three action names, written in this order.
                val actionEnum = p1 as JsonArrayBuilder
                actionEnum.add("navigate")
                actionEnum.add("screenshot")
                actionEnum.add("click")
                actionEnum.add("type")
                actionEnum.add("get_text")
                actionEnum.add("scroll")
                actionEnum.add("get_page_info")
                actionEnum.add("execute_js")
                actionEnum.add("find_elements")
                actionEnum.add("hover")
                actionEnum.add("get_readable")
                actionEnum.add("set_user_agent")
                actionEnum.add("get_backbone")
                actionEnum.add("fetch")
                actionEnum.add("new_tab")
                actionEnum.add("close_tab")
                actionEnum.add("list_tabs")
                actionEnum.add("get_cookies")
                actionEnum.add("scroll_and_collect")
                actionEnum.add("go_back")
                actionEnum.add("go_forward")
                actionEnum.add("press_key")
                actionEnum.add("wait_for_selector")
            }

            19 -> {
                val aodAction = p1 as JsonArrayBuilder
                aodAction.add("play")
                aodAction.add("pause")
                aodAction.add("resume")
                aodAction.add("stop")
                aodAction.add("seek")
                aodAction.add("status")
                aodAction.add("next")
                aodAction.add("previous")
            }

            20 -> {
                // Both the properties object and the required array are filled by
                // AgentToolDefinitionsExternalSyntheticLambda19, with selectors 3 and 4; each put
                // call creates a fresh nested builder and passes it to that instance.
                val emptyParams = p1 as JsonObjectBuilder
                emptyParams.put("type", "object")
                emptyParams.putJsonObject("properties", AgentToolDefinitionsExternalSyntheticLambda19(3))
                emptyParams.putJsonArray("required", AgentToolDefinitionsExternalSyntheticLambda19(4))
            }

            21 -> {
                val platformEnum = p1 as JsonArrayBuilder
                platformEnum.add("desktop_safari")
                platformEnum.add("mobile_safari")
            }

            22 -> {
                val anchorEnum = p1 as JsonArrayBuilder
                anchorEnum.add("subagent")
            }

            23 -> {
                val windowProperties = p1 as JsonObjectBuilder
                windowProperties.put("type", "integer")
            }

            24 -> {
                // Writes the file_edit entry; its Chinese description calls it an exact string
                // replacement on an existing file and the preferred way to change one. The
                // post-tool rule says to wait for the result before deciding whether to read back
                // and verify.
                val buildParams2 = p1 as JsonObjectBuilder
                buildParams2.put("name", "file_edit")
                buildParams2.put("displayName", "编辑文件")
                buildParams2.put("toolType", "workspace")
                buildParams2.put(
                    "description",
                    "对已有文件做精确字符串替换。修改现有文件优先使用此工具。"
                )
                buildParams2.put(
                    "postToolRule",
                    "编辑后等待结果，再判断是否继续读取验证。"
                )
                buildParams2.putJsonObject("parameters", AgentToolDefinitionsLambda45(9))
            }

            25 -> {
                val directionEnum = p1 as JsonArrayBuilder
                directionEnum.add("up")
                directionEnum.add("down")
            }

            26 -> {
                val sizeEnum = p1 as JsonArrayBuilder
                sizeEnum.add("auto")
                sizeEnum.add("1024x1024")
                sizeEnum.add("1024x1536")
                sizeEnum.add("1536x1024")
            }

            27 -> {
                val modeEnum = p1 as JsonArrayBuilder
                modeEnum.add("fixed_time")
                modeEnum.add("countdown")
            }

            28 -> {
                // Shares the name formatEnum with case 10 but writes a different list; each when
                // branch has its own scope, so the names do not clash.
                val formatEnum = p1 as JsonArrayBuilder
                formatEnum.add("auto")
                formatEnum.add("static")
                formatEnum.add("gif")
            }

            else -> {
                // Every classId not matched above, including negatives and values above 28, lands
                // here and writes a string type field, so an unlisted selector yields this
                // fragment instead of an error.
                val stringProperties = p1 as JsonObjectBuilder
                stringProperties.put("type", "string")
            }
        }
    }
}
