/*
 * Sends remote MCP traffic over server-sent events, reads or writes files through a Na cloud
 * runtime's HTTP API, and toggles skills with the outcome reported over a Flutter method channel.
 * The SSE call passes one session holder to both the event listener and the body provider. File
 * access turns the runtime's method map into one request on the content endpoint, then shapes the
 * response into a result map. Channel replies always run on the main dispatcher.
 */
package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.SkillIndexService
import cn.com.cyvera.bot.agent.runtime.NaCloudRuntime
import cn.com.cyvera.bot.manager.AgentSkillInstallCoroutine
import cn.com.cyvera.bot.manager.AssistsCoreManager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.util.Base64

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * Size cap of 10 MiB (10 × 1024 × 1024 bytes), applied both to uploaded content and to downloaded
 * bodies.
 */
private const val FILE_MAX_BYTES = 10485760

/**
 * With writeContent false it GETs the file and returns a map. With true it PUTs the method's
 * "content" value and returns the response text.
 */
suspend fun readNaFile(runtime: NaCloudRuntime, method: Map<String, Any?>, writeContent: Boolean): Any? {
    val path = runtime.relativePath(method)
    require(path.isNotEmpty()) { "File path is required" }
    val connection = runtime.connection()
    // The path travels as an encoded query parameter, so slashes or spaces in it cannot change the
    // endpoint path.
    val url = connection.apiBaseUrl
        .plus("/api/files/content")
        .toHttpUrl()
        .newBuilder()
        .addQueryParameter("path", path)
        .build()
    val request = Request.Builder()
        .url(url)
        .apply {
            if (writeContent) {
                // The limit counts UTF-8 bytes, not characters, so non-ASCII text reaches it
                // sooner.
                val bytes = (method["content"]?.toString() ?: "").toByteArray(Charsets.UTF_8)
                require(bytes.size <= FILE_MAX_BYTES) { "Na file exceeds 10 MiB" }
                put(bytes.toRequestBody("application/octet-stream".toMediaType()))
            }
        }
        .build()
    return connection.execute(runtime.client, request, true) { response ->
        if (writeContent) {
            response.body.string()
        } else {
            // The whole body is read into memory before the check, so oversized files are rejected
            // only after download.
            val bytes = response.body?.bytes() ?: ByteArray(0)
            require(bytes.size <= FILE_MAX_BYTES) { "Na file exceeds 10 MiB" }
            // Parameters are dropped, so "image/png; charset=binary" becomes "image/png". A
            // missing or blank header falls back to guessing from the path.
            val mimeType = response.header("content-type")
                ?.substringBefore(';')
                ?.trim()
                ?.ifEmpty { null }
                ?: (java.net.URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
            if (mimeType.startsWith("image/")) {
                // Image bytes are base64-encoded under jpeg_base64 whatever their type, with the
                // detected type in image_mime_type.
                mapOf(
                    "path" to path,
                    "content" to "OmniBot image: $path (${bytes.size} bytes)",
                    "omnibot_media" to true,
                    "jpeg_base64" to Base64.getEncoder().encodeToString(bytes),
                    "image_mime_type" to mimeType,
                    "original_bytes" to bytes.size,
                    "byte_length" to bytes.size,
                    "truncated" to false
                )
            } else {
                // Non-image bodies are decoded as UTF-8, and invalid sequences become replacement
                // characters.
                mapOf(
                    "path" to path,
                    "content" to bytes.toString(Charsets.UTF_8),
                    "truncated" to false,
                    "byte_length" to bytes.size
                )
            }
        }
    }
}

suspend fun setSkillEnabledAndReport(
    manager: AssistsCoreManager,
    channel: MethodResultWrapper,
    skillId: String,
    enabled: Boolean
) {
    val context = manager.context
    try {
        // Services are built fresh on each call from the manager's context.
        val workspaceManager = AgentWorkspaceManager(context)
        val result = SkillIndexService(context, workspaceManager).setSkillEnabled(skillId, enabled)
        // Success and failure are both reported on the main dispatcher.
        withContext(Dispatchers.Main) {
            AgentSkillInstallCoroutine(channel, manager, result).reply()
        }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) {
            channel.error("SET_AGENT_SKILL_ENABLED_ERROR", error.message, null)
        }
    }
}
