package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Context
import androidx.emoji2.text.MetadataRepo
import androidx.navigation.internal.NavContext
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.`AgentToolRouterKt$scopedToToolCall$1`
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.agent.ToolExecutionResult.ContextResult
import cn.com.cyvera.bot.agent.personal.PersonalContextAccess
import cn.com.cyvera.bot.agent.personal.PersonalContextCapabilityModule
import cn.com.cyvera.bot.agent.personal.PersonalContextTools
import cn.com.cyvera.bot.util.NestedBackgroundStateUtil
import com.google.android.gms.internal.mlkit_vision_barcode.zzrg
import com.google.android.gms.internal.mlkit_vision_barcode.zzrh
import com.google.android.gms.internal.mlkit_vision_barcode.zzrj
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serves two unrelated tool families, chosen by the constructor used. The mode is fixed for the
 * object's lifetime, and the untyped fields are cast back in execute to whatever that constructor
 * stored.
 */
class StickerToolHandler : ToolHandler {

    // 0: sticker search, 1: personal context tools
    private val handlerType: Int
    private val workspaceManager: Any
    private val searchClient: Any
    private val helper: Any

    override val toolNames: Set<String>

    /**
     * Personal-context mode. The tool names come from the EN_US definitions, so the registered
     * names do not depend on the app locale.
     */
    constructor(workspaceManager: Context, searchClient: PersonalContextCapabilityModule) {
        this.handlerType = 1
        this.workspaceManager = workspaceManager
        this.searchClient = searchClient
        this.helper = NavContext(workspaceManager.applicationContext, 8)
        this.toolNames = PersonalContextTools.definitions(PromptLocale.EN_US)
            .map { it.getValue("function").jsonObject.getValue("name").jsonPrimitive.content }
            .toSet()
    }

    /**
     * Sticker mode, which exposes only the single "sticker_search" tool.
     */
    constructor(helper: MetadataRepo, workspaceManager: AgentWorkspaceManager) {
        this.handlerType = 0
        this.helper = helper
        this.workspaceManager = workspaceManager
        this.toolNames = setOf("sticker_search")
        this.searchClient = StickerSearchClient()
    }

    override suspend fun execute(
        call: AssistantToolCall,
        toolCall: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        events: `AgentToolRouterKt$scopedToToolCall$1`,
        handle: NoOpAgentToolExecutionHandle,
    ): ToolExecutionResult {
        // Each branch's casts hold only because the matching constructor set handlerType alongside
        // those exact field types.
        when (handlerType) {
            0 -> {
                val repo = helper as MetadataRepo
                try {
                    // A missing or non-primitive keyword becomes an empty string, and a missing
                    // format becomes "auto".
                    val keyword = (toolCall["keyword"] as? JsonPrimitive)?.content?.trim() ?: ""
                    val format = (toolCall["format"] as? JsonPrimitive)?.content ?: "auto"
                    val client = searchClient as StickerSearchClient
                    val image = withContext(Dispatchers.IO) {
                        client.search(keyword, format)
                    }
                    return withContext(Dispatchers.IO) {
                        image.toToolResult(workspaceManager as AgentWorkspaceManager, repo, keyword, environment)
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate. Otherwise it would be swallowed below and
                    // turned into the "unavailable" reply.
                    throw e
                } catch (e: Exception) {
                    // Any search or save failure degrades to a plain text reply
                    val payload = repo.encodeLocalizedPayload(
                        mapOf(
                            "available" to false,
                            "message" to "Sticker unavailable. Continue with a normal text reply; do not retry this turn or invent an image URL."
                        )
                    )
                    // Only this summary is localized. The payload message stays in English for the
                    // model.
                    val summary = if (AppLocaleManager.isEnglish(repo.mMetadataList as Context)) {
                        "Sticker unavailable"
                    } else {
                        "暂未找到可用表情"
                    }
                    return ContextResult("sticker_search", summary, payload, payload, false)
                }
            }

            else -> {
                val executor = helper as NavContext
                val module = searchClient as PersonalContextCapabilityModule
                val context = workspaceManager as Context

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
                        zzrj.supportedSensorType(sensor) == null -> mapOf(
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
                    zzrg.chatImageArtifact(finalData)?.let {
                        finalData + mapOf(
                            "artifacts" to listOf(it.toPayload()),
                            "displayHint" to "When the user explicitly asks to see this image, copy artifacts[0].renderMarkdown unchanged into the reply. This is a local reference, not an upload or proof that it was displayed."
                        )
                    } ?: finalData
                else finalData
                val output = zzrh.contextJson(withArtifacts).toString()
                // The artifact is derived again from the augmented map, so the returned artifacts
                // match what is in the JSON output.
                val imageArtifacts =
                    if (call.function.name == "context_file_import") listOfNotNull(
                        zzrg.chatImageArtifact(withArtifacts)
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
    }
}
