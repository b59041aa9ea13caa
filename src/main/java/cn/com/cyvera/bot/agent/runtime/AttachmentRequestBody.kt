/*
 * Streams a file as an octet-stream HTTP request body in 8 KB chunks, calling the supplied check
 * before every read so it can stop the upload by throwing.
 */
package cn.com.cyvera.bot.agent.runtime

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class AttachmentRequestBody(
    private val file: File,
    private val checkActive: () -> Unit,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                // This runs before the first read as well, so an already inactive caller sends no
                // bytes.
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
            }
        }
    }
}
