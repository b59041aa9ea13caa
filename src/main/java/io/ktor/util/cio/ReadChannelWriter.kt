package io.ktor.util.cio

import io.ktor.utils.io.WriterScope
import java.io.RandomAccessFile

/**
 * Writes from RandomAccessFile.
 */
internal suspend fun WriterScope.writeRandomAccessFile(
    fileLength: Long,
    randomAccessFile: Lazy<RandomAccessFile>
) {
    (fileLength - 1).let { lastIndex ->
        when {
            // Only a negative fileLength fails; an empty file gives lastIndex -1 and passes.
            lastIndex < -1L -> throw IllegalArgumentException(
                "endInclusive points to the position out of the file: file size = $fileLength, endInclusive = -1"
            )
            else -> randomAccessFile.value.use {
                // The file opens only after the check; use closes it even when writing throws.
                writeToScope(
                    it.channel,
                    this,
                    -1L
                )
            }
        }
    }
}
