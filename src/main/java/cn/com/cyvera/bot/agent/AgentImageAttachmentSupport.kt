package cn.com.cyvera.bot.agent

import android.util.Base64
import java.io.File
import java.util.Locale

/** Images attached to a turn, as the data URLs the model reads. */
object AgentImageAttachmentSupport {
    /** The file's bytes as a `data:<mime>;base64,` URL. */
    fun readImageDataUrl(file: File, mimeType: String): String =
        "data:$mimeType;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

    /** An image MIME type as given, else the one the file name's extension names (PNG when unknown). */
    fun normalizeImageMimeType(mimeType: String?, fileName: String): String {
        mimeType?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.startsWith("image/") }?.let { return it }
        return when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "heic" -> "image/heic"
            else -> "image/png"
        }
    }
}
