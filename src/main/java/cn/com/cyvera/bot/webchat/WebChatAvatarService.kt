package cn.com.cyvera.bot.webchat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import io.ktor.http.ContentType
import java.io.ByteArrayOutputStream

/** The assistant's avatar the web chat shows: the app's icon as a PNG. */
class WebChatAvatarService(private val context: Context) {
    fun load(): WebChatAvatarPayload? {
        val icon = runCatching { context.packageManager.getApplicationIcon(context.applicationInfo) }.getOrNull() ?: return null
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, SIZE, SIZE)
        icon.draw(Canvas(bitmap))
        val bytes = ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        }
        bitmap.recycle()
        return WebChatAvatarPayload(bytes, ContentType.Image.PNG)
    }

    private companion object {
        const val SIZE = 128
    }
}
