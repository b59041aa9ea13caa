package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.http.OkHttpManager
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.media.PlatformGatewayCredentials
import io.ktor.server.engine.ShutdownHookLambda
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * image_generate: asks the platform AI gateway of the signed-in account for one image (an OpenAI-style
 * images request) and writes it, from its base64 data or its URL, to the workspace file outputPath.
 */
class ImageGenerationToolHandler(private val workspaceManager: AgentWorkspaceManager) : ToolHandler {
    override val toolNames: Set<String> = setOf("image_generate")

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any? {
        fun text(key: String): String? = (arguments[key] as? JsonPrimitive)?.contentOrNull
        val file = workspaceManager.resolvePath(text("outputPath")!!, environment.workspaceDescriptor)
        val format = text("format") ?: "png"
        val body = JSONObject().put("prompt", text("prompt")!!).put("n", 1).put("output_format", format)
        listOf("size", "background", "quality").forEach { key -> text(key)?.let { body.put(key, it) } }
        val request = ShutdownHookLambda(12, this, body).invoke(credentials()) as Request
        val image = OkHttpManager.enqueue(request).use { response ->
            val answer = response.body.string()
            check(response.isSuccessful) { "图片生成失败（HTTP ${response.code}）：$answer" }
            JSONObject(answer).getJSONArray("data").getJSONObject(0)
        }
        val bytes = image.optString("b64_json").takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
            ?: OkHttpManager.enqueue(Request.Builder().url(image.getString("url")).build()).use { response ->
                check(response.isSuccessful) { "图片下载失败（HTTP ${response.code}）" }
                response.body.bytes()
            }
        return withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            mapOf("success" to true, "path" to (workspaceManager.shellPathForAndroid(file) ?: file.path), "bytes" to file.length(), "format" to format)
        }
    }

    /** The account's platform route, its AI settings synced first when they are not yet. */
    private suspend fun credentials(): PlatformGatewayCredentials {
        if (!OmniAccount.currentAiRequestAccess().usesPlatform) runCatching { PlatformAiProvisioner.synchronize() }
        val access = OmniAccount.currentAiRequestAccess()
        val token = requireNotNull(access.bearerToken) { "请先登录账号" }
        return PlatformGatewayCredentials(requireNotNull(access.platformGatewayUrl) { access.unavailableReason ?: "官方服务尚未同步" }, token)
    }

    /** A JSON POST to the gateway with the bearer token; stream asks for server-sent events. */
    fun buildRequest(url: String, token: String, headers: Map<String, String>, body: JSONObject, stream: Boolean): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $token")
            .header("Accept", if (stream) "text/event-stream" else "application/json")
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()

    companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
