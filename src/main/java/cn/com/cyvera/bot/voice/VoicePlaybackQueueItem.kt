/*
 * Bundles one voice playback request: the message id and text, an optional scene binding, the
 * config, a cache key, a streaming preference, the transport and an optional custom curl command.
 * Equality and hashing cover all eight fields, so two items match only when every field does.
 */
package cn.com.cyvera.bot.voice

import cn.com.cyvera.baselib.llm.SceneVoiceConfig

class VoicePlaybackQueueItem(
    val messageId: String,
    val text: String,
    val binding: SceneVoiceResolvedBinding?,
    val config: SceneVoiceConfig,
    val cacheKey: String,
    val preferStreaming: Boolean,
    val transport: VoiceTransport,
    val customCurlCommand: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VoicePlaybackQueueItem) return false

        if (messageId != other.messageId) return false
        if (text != other.text) return false
        // Both binding and customCurlCommand may be null, and != treats two nulls as equal.
        if (binding != other.binding) return false
        if (config != other.config) return false
        if (cacheKey != other.cacheKey) return false
        if (preferStreaming != other.preferStreaming) return false
        if (transport != other.transport) return false
        if (customCurlCommand != other.customCurlCommand) return false

        return true
    }

    /**
     * Fields are folded in the same order as in equals with the multiplier 31, and a null field
     * adds 0, so equal items always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = messageId.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + (binding?.hashCode() ?: 0)
        result = 31 * result + config.hashCode()
        result = 31 * result + cacheKey.hashCode()
        result = 31 * result + preferStreaming.hashCode()
        result = 31 * result + transport.hashCode()
        result = 31 * result + (customCurlCommand?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VoicePlaybackQueueItem(messageId=$messageId, text=$text, binding=$binding, config=$config, cacheKey=$cacheKey, preferStreaming=$preferStreaming, transport=$transport, customCurlCommand=$customCurlCommand)"
    }
}
