/*
 * Holds one cached voice result, keyed by key and format, with optional raw PCM bytes and an
 * optional WAV file; equality, hashing and text are hand-written so the byte array counts by
 * content, not identity.
 */
package cn.com.cyvera.bot.voice

import java.io.File

class VoiceCacheEntry(
    val key: String,
    val format: String,
    val pcmBytes: ByteArray? = null,
    val wavFile: File? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VoiceCacheEntry) return false

        if (key != other.key) return false
        if (format != other.format) return false
        // Null-safe: two null arrays match, one null does not.
        if (!pcmBytes.contentEquals(other.pcmBytes)) return false
        if (wavFile != other.wavFile) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + format.hashCode()
        result = 31 * result + (pcmBytes?.contentHashCode() ?: 0)
        result = 31 * result + (wavFile?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VoiceCacheEntry(key=$key, format=$format, pcmBytes=${pcmBytes?.contentToString()}, wavFile=$wavFile)"
    }
}
