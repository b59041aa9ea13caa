package cn.com.cyvera.bot.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.resource.ResourceFileIntents
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the HTML preview screen does with its file: save a copy to a picked document, open or share it. */
object HtmlPreviewShell {
    private const val TAG = "HtmlPreviewShell"
    const val MODE_BROWSER = 2
    const val MODE_OPEN = 4
    const val MODE_SHARE = 5

    /** Writes the file into the document the user created; a toast tells how it went. */
    suspend fun copyFileToUri(activity: Activity, file: File, uri: Uri) {
        val saved = withContext(Dispatchers.IO) {
            runCatching {
                val output = activity.contentResolver.openOutputStream(uri, "wt") ?: error("no output stream for $uri")
                output.use { out -> file.inputStream().use { it.copyTo(out) } }
            }.onFailure { OmniLog.e(TAG, "save failed: ${it.message}", it) }.isSuccess
        }
        toast(activity, if (saved) text(activity, "已保存", "Saved") else text(activity, "保存失败", "Save failed"))
    }

    /**
     * Hands the file to another app through the FileProvider: a browser (MODE_BROWSER), any viewer
     * (MODE_OPEN) or the share sheet (MODE_SHARE).
     */
    suspend fun exportFile(activity: Activity, file: File, mode: Int) {
        val uri = withContext(Dispatchers.IO) { runCatching { ResourceFileIntents.contentUri(activity, file) }.getOrNull() }
        if (uri == null) {
            toast(activity, text(activity, "无法访问文件", "The file can't be opened"))
            return
        }
        val intent = when (mode) {
            MODE_SHARE -> Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                text(activity, "分享文件", "Share file"),
            )
            MODE_BROWSER -> Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html").addCategory(Intent.CATEGORY_BROWSABLE)
            else -> Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                text(activity, "系统打开", "Open with"),
            )
        }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(activity, text(activity, "没有可打开此文件的应用", "No app can open this file"))
        }
    }

    private fun text(activity: Activity, zh: String, en: String) = if (AppLocaleManager.isEnglish(activity)) en else zh

    private fun toast(activity: Activity, message: String) = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
