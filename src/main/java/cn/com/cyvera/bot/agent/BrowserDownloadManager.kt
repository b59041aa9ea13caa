package cn.com.cyvera.bot.agent

import android.content.Context
import android.os.Environment
import cn.com.cyvera.baselib.http.OkHttpManager
import cn.com.cyvera.baselib.util.OmniLog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * The browser's downloads: files go to the app's Downloads folder (browser/), each task is kept in the
 * store as it runs, and listeners hear of every change.
 */
class BrowserDownloadManager(context: Context, val store: BrowserHostStore) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = mutableListOf<() -> Unit>()

    private val downloadDir: File
        get() = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(appContext.filesDir, "downloads"), "browser")
            .apply { mkdirs() }

    fun addListener(listener: () -> Unit) {
        synchronized(listeners) { listeners += listener }
    }

    fun onDownloadsChanged() {
        synchronized(listeners) { listeners.toList() }.forEach { runCatching { it() } }
    }

    /** A file of that name in the download folder that does not exist yet ("name (2).ext" when taken). */
    fun buildDownloadFile(name: String): File {
        val dir = downloadDir
        val base = name.substringBeforeLast('.', name)
        val extension = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var file = File(dir, name)
        var copy = 2
        while (file.exists()) file = File(dir, "$base ($copy)$extension").also { copy++ }
        return file
    }

    /**
     * Downloads the task's URL into its file with the given request headers. A resumable task whose file
     * already holds bytes asks for the rest (Range), and keeps them when the server answers 206.
     */
    fun launchOrResume(taskId: String, headers: Map<String, String>): Job = scope.launch {
        val task = store.getDownload(taskId) ?: return@launch
        val file = File(task.filePath)
        val offset = if (task.resumable && file.exists()) file.length() else 0L
        var record = task.copy(status = "running", updatedAt = store.clock())
        store.upsertDownload(record)
        onDownloadsChanged()
        record = try {
            val request = Request.Builder().url(task.url).apply {
                headers.forEach { (name, value) -> header(name, value) }
                if (offset > 0) header("Range", "bytes=$offset-")
            }.build()
            OkHttpManager.client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                val append = offset > 0 && response.code == 206
                val length = response.body.contentLength()
                val total = if (length < 0) -1L else length + if (append) offset else 0L
                var written = if (append) offset else 0L
                FileOutputStream(file, append).use { out ->
                    response.body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var lastReport = written
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            written += read
                            // Progress is stored every megabyte.
                            if (written - lastReport >= 1024 * 1024) {
                                lastReport = written
                                store.upsertDownload(record.copy(downloadedBytes = written, totalBytes = total, updatedAt = store.clock()))
                                onDownloadsChanged()
                            }
                        }
                    }
                }
                record.copy(status = "completed", downloadedBytes = written, totalBytes = if (total < 0) written else total, updatedAt = store.clock())
            }
        } catch (e: Exception) {
            OmniLog.w(TAG, "download ${task.url} failed: ${e.message}")
            record.copy(status = "failed", downloadedBytes = if (file.exists()) file.length() else 0L, updatedAt = store.clock())
        }
        store.upsertDownload(record)
        onDownloadsChanged()
    }

    private companion object {
        const val TAG = "BrowserDownloadManager"
    }
}
