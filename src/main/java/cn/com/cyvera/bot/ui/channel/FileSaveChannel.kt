package cn.com.cyvera.bot.ui.channel

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

/**
 * The file-save channel ("cn.com.cyvera.bot/file_save"): saveFile asks the user where to save a local
 * file (the system's create-document screen) and copies it there. One save is asked at a time.
 */
class FileSaveChannel(private val activity: ComponentActivity) : MethodChannel.MethodCallHandler {
    private var pending: Pair<File, MethodResultWrapper>? = null
    private var launcher: ActivityResultLauncher<String>? = null
    private val worker = Executors.newSingleThreadExecutor()

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        if (call.method != "saveFile") return wrapper.notImplemented()
        val source = File(call.argument<String>("sourcePath").orEmpty())
        when {
            !source.isFile -> wrapper.error(null, "FILE_SAVE_FAILED", "file not found: ${source.path}")
            pending != null -> wrapper.error(null, "FILE_SAVE_IN_PROGRESS", "another save is waiting for its location")
            else -> {
                pending = source to wrapper
                val mimeType = call.argument<String>("mimeType")?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
                launcher = activity.activityResultRegistry.register(
                    KEY, ActivityResultContracts.CreateDocument(mimeType), `FileSaveChannel$1`(0, this, null),
                ).also { it.launch(call.argument<String>("fileName")?.takeIf { name -> name.isNotBlank() } ?: source.name) }
            }
        }
    }

    /** The picked document (null: cancelled, the reply is null) gets a copy of the file; the reply is its Uri. */
    fun onDocumentCreated(uri: Uri?) {
        val (source, wrapper) = pending ?: return
        pending = null
        launcher?.unregister()
        launcher = null
        if (uri == null) return wrapper.success(null)
        worker.execute {
            try {
                val output = activity.contentResolver.openOutputStream(uri, "wt") ?: error("no output stream for $uri")
                output.use { out -> source.inputStream().use { it.copyTo(out) } }
                wrapper.success(mapOf("uri" to uri.toString(), "bytes" to source.length()))
            } catch (e: Exception) {
                OmniLog.e(TAG, "save to $uri failed: ${e.message}", e)
                wrapper.error(null, "FILE_SAVE_FAILED", e.message)
            }
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/file_save"
        private const val KEY = "cn.com.cyvera.bot.file_save"
        private const val TAG = "FileSaveChannel"
    }
}
