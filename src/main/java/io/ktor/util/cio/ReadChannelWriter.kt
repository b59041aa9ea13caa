/*
 * Copies a file's bytes into the writer's channel, checking the length first so the lazily opened
 * file is touched only when the length is valid.
 */
package io.ktor.util.cio

import io.ktor.utils.io.WriterScope
import io.ktor.utils.io.copyTo
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.io.RandomAccessFile
import java.nio.channels.Channels

/**
 * Writes from RandomAccessFile.
 */
internal suspend fun WriterScope.writeRandomAccessFile(
    fileLength: Long,
    randomAccessFile: Lazy<RandomAccessFile>
) {
    (fileLength - 1).let { lastIndex ->
        when {
            // Only a negative length fails here: fileLength 0 gives lastIndex -1 and passes.
            lastIndex < -1L -> throw IllegalArgumentException(
                "endInclusive points to the position out of the file: file size = $fileLength, endInclusive = -1"
            )
            else -> randomAccessFile.value.use {
                // Copies until the stream ends, and use closes the file afterwards.
                Channels.newInputStream(it.channel).toByteReadChannel().copyTo(channel)
            }
        }
    }
}
