package cn.com.cyvera.bot.agent.tool.handlers

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import cn.com.cyvera.bot.agent.AgentWorkspaceDescriptor
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhoneDownloadsSave(
    private val context: Context,
    private val path: String,
    private val workspaceManager: AgentWorkspaceManager,
    private val requestedFileName: String?,
    private val workspace: AgentWorkspaceDescriptor,
) {
    suspend fun save(): PhoneDownload = withContext(Dispatchers.IO) {
        val source = workspaceManager.resolvePath(path, workspace)
        require(source.isFile) { "源文件不存在：$path" }
        // Only the last path segment of the requested name is used.
        val displayName =
            requestedFileName
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.substringAfterLast('/')
                ?.substringAfterLast('\\')
                ?.trim()
                ?.ifBlank { "download" }
                ?: source.name
        val mimeType = workspaceManager.guessMimeType(source)
        // The entry stays pending until the copy has finished.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Caiyai")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建 Downloads 文件")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("无法写入 Downloads 文件")
            val readyValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, readyValues, null, null)
        } catch (throwable: Exception) {
            // Any failure, cancellation included, removes the pending entry so no half-written
            // download is left behind, and the error is rethrown.
            resolver.delete(uri, null, null)
            throw throwable
        }
        // The reported size is the source file's length, not a count of the bytes copied.
        PhoneDownload(
            uri,
            displayName,
            mimeType,
            source.length(),
        )
    }
}
