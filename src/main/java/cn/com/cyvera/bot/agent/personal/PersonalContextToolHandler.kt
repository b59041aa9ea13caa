package cn.com.cyvera.bot.agent.personal

import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.agent.ToolExecutionResult.ContextResult
import cn.com.cyvera.bot.agent.tool.handlers.AgentToolHandlerHelper
import cn.com.cyvera.bot.agent.tool.handlers.ToolHandler
import cn.com.cyvera.bot.util.NestedBackgroundStateUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The personal-context tools (the second mode of the sticker handler, moved here): the tool runs
 * through the personal-context executor, sensor reads and missing access go through the session's
 * permission prompt first, and file imports carry their image artifact.
 */
class PersonalContextToolHandler(private val context: Context, private val module: PersonalContextCapabilityModule) : ToolHandler {
    private val executor = PersonalContextService(context)

    /**
     * The tool names come from the EN_US definitions, so the registered names do not depend on the
     * app locale.
     */
    override val toolNames: Set<String> = PersonalContextTools.definitions(PromptLocale.EN_US)
        .map { it.getValue("function").jsonObject.getValue("name").jsonPrimitive.content }
        .toSet()

    override suspend fun execute(
        call: AssistantToolCall,
        toolCall: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        events: AgentCallback,
        handle: NoOpAgentToolExecutionHandle,
    ): ToolExecutionResult {
        // Only sensor reads need consent before running. Other tools run first and may
        // come back with code "permission_required", which is handled below.
        val data: Map<String, Any?> = if (call.function.name != "context_sensor_read") {
            withContext(Dispatchers.IO) {
                executor.execute(call.function.name, toolCall)
            }
        } else {
            val permissionRequester = environment.permissionRequester
            val sensor = toolCall["sensor"]?.jsonPrimitive?.contentOrNull ?: ""
            when {
                PersonalContextTools.supportedSensorType(sensor) == null -> mapOf(
                    "success" to false,
                    "code" to "invalid_argument",
                    "message" to "Unsupported sensor."
                )

                // Asking needs both a requester and a visible activity. Without them the
                // read is refused rather than left waiting.
                permissionRequester == null ||
                    !NestedBackgroundStateUtil.getInstance().hasVisibleActivity() -> mapOf(
                    "success" to false,
                    "code" to "foreground_required",
                    "message" to "Return to Caiyai so the user can approve this sensor reading."
                )

                // An attempt can be reserved once per run and sensor. The ":sensor:"
                // segment keeps these keys apart from the capability keys reserved further
                // down.
                !module.reservePermissionAttempt("${environment.agentRunId}:sensor:$sensor") -> mapOf(
                    "success" to false,
                    "code" to "permission_already_requested",
                    "message" to "This sensor was already requested in this turn. Do not ask again."
                )

                else -> {
                    val english = AppLocaleManager.isEnglish(context)
                    val approved = permissionRequester.requestPermission(
                        call.id,
                        if (english) "Read one sensor sample?" else "是否读取一次传感器？",
                        if (english) {
                            "Read one $sensor sample? The result may be sent to your configured AI model. No background monitoring."
                        } else {
                            "是否读取一次 $sensor 传感器数据？结果可能发送给您配置的 AI 模型，不会进行后台持续监测。"
                        }
                    )
                    // The app must still be visible after the user answered
                    if (!approved || !NestedBackgroundStateUtil.getInstance().hasVisibleActivity()) {
                        // Declining and leaving the app both count as not approved, so no
                        // sample is read in the background.
                        mapOf(
                            "success" to false,
                            "code" to "permission_declined",
                            "message" to "Sensor reading was not approved or the app is no longer visible. Do not retry without a new request."
                        )
                    } else {
                        withContext(Dispatchers.IO) {
                            executor.execute(call.function.name, toolCall)
                        }
                    }
                }
            }
        }

        val capabilityId = data["capabilityId"] as? String
        // Each pair is (Chinese label, English label). An unknown or missing capabilityId
        // gives null, and the data then passes through unchanged.
        val permissionLabels = when (capabilityId) {
            "contacts_read" -> "读取通讯录" to "read contacts"
            "contacts_write" -> "修改通讯录" to "modify contacts"
            "location" -> "位置信息" to "location"
            "sms" -> "短信" to "SMS messages"
            "calendar_read" -> "读取日历" to "read calendar"
            "calendar_write" -> "修改日历" to "modify calendar"
            "call_log" -> "通话记录" to "call history"
            "media_visual" -> "照片和视频" to "photos and videos"
            "media_audio" -> "音频文件" to "audio files"
            "notifications" -> "通知" to "notifications"
            "app_usage" -> "应用使用情况" to "app usage"
            else -> null
        }
        // The consent flow runs only when the tool asked for permission and the capability
        // has labels. Any other result is returned as is.
        val finalData = if (
            data["code"] == "permission_required" &&
            capabilityId != null &&
            permissionLabels != null
        ) {
            val english = AppLocaleManager.isEnglish(context)
            val permissionRequester = environment.permissionRequester
            when {
                // Map plus keeps the tool's keys and replaces only those given, here
                // "message".
                permissionRequester == null ||
                    !NestedBackgroundStateUtil.getInstance().hasVisibleActivity() -> data + mapOf(
                    "message" to "Cannot ask for access while the app is not visible or user approval is unavailable. Return to Caiyai and ask again, or open Caiyai > App permissions > Personal context and choose ${permissionLabels.second}."
                )
                // One request per run and capability. A repeat in the same run is refused
                // instead of prompting again.
                !module.reservePermissionAttempt("${environment.agentRunId}:$capabilityId") -> data + mapOf(
                    "code" to "permission_already_requested",
                    "message" to "A permission request was already attempted in this turn. Do not request it again; explain the result and wait for a new user request."
                )
                else -> {
                    val approved = permissionRequester.requestPermission(
                        call.id,
                        if (english) "Allow access to ${permissionLabels.second}?" else "是否开启${permissionLabels.first}权限？",
                        if (english) {
                            "Open Android's authorization screen for ${permissionLabels.second}? Data you ask the assistant to access may be sent to your configured AI model. You can decline or revoke access."
                        } else {
                            "是否打开系统授权页面，允许本次请求使用${permissionLabels.first}？您要求助手访问的数据可能发送给您配置的 AI 模型；您可以拒绝或撤销授权。"
                        }
                    )
                    if (!approved) {
                        data + mapOf(
                            "code" to "permission_declined",
                            "message" to "The user declined to open the system permission request. Do not request it again without a new user request."
                        )
                    } else {
                        // An explicit kind wins. Otherwise a uri such as
                        // ".../external/video/media/12" gives "videos", and anything else,
                        // including no uri, gives "images".
                        val requestedKind = toolCall["kind"]?.jsonPrimitive?.contentOrNull
                            ?: if (toolCall["uri"]?.jsonPrimitive?.contentOrNull
                                    ?.contains("/video/media/") == true
                            ) "videos" else "images"
                        // Wait up to two minutes for the system permission flow
                        val authorized = withTimeoutOrNull(120_000L) {
                            // A timeout yields null, which fails the "== true" test. Even
                            // a true result must also pass the separate access check
                            // before counting as authorized.
                            ContextSensorPermissionController.requestAndAwaitAccess(
                                context = context,
                                capabilityId = capabilityId,
                                kind = requestedKind,
                            )
                        } == true &&
                            PersonalContextAccess(context).canAccess(
                                capabilityId,
                                requestedKind
                            )
                        if (authorized) {
                            // The original tool call is not re-run after a grant, so the
                            // user has to repeat the request.
                            data + mapOf(
                                "code" to "permission_granted",
                                "message" to "Access is available. The original operation was not repeated after authorization. Ask the user to repeat their request to continue; never claim that it already completed."
                            )
                        } else {
                            data + mapOf(
                                "code" to "permission_not_granted",
                                "message" to "Access was not confirmed. If the user wants to enable it manually, open Caiyai > App permissions > Personal context and select ${permissionLabels.second}. System restrictions or device settings may also prevent access."
                            )
                        }
                    }
                }
            }
        } else data

        // Only file imports get an artifact. When none is produced the data is kept
        // unchanged.
        val withArtifacts = if (call.function.name == "context_file_import")
            PersonalContextTools.chatImageArtifact(finalData)?.let {
                finalData + mapOf(
                    "artifacts" to listOf(it.toPayload()),
                    "displayHint" to "When the user explicitly asks to see this image, copy artifacts[0].renderMarkdown unchanged into the reply. This is a local reference, not an upload or proof that it was displayed."
                )
            } ?: finalData
        else finalData
        val output = AgentToolHandlerHelper.toJson(withArtifacts).toString()
        // The artifact is derived again from the augmented map, so the returned artifacts
        // match what is in the JSON output.
        val imageArtifacts =
            if (call.function.name == "context_file_import") listOfNotNull(
                PersonalContextTools.chatImageArtifact(withArtifacts)
            )
            else emptyList()
        // The same JSON is used for both payload fields. Success counts as true unless
        // "success" is exactly false, and the summary falls back to the descriptor's
        // display name when there is no message.
        return ContextResult(
            call.function.name,
            withArtifacts["message"]?.toString()
                ?: descriptor.displayName,
            output,
            output,
            withArtifacts["success"] != false,
            artifacts = imageArtifacts,
        )
    }
}
