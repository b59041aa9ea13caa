package cn.com.cyvera.bot.voice

import java.util.LinkedHashMap

// Access-ordered cache; an evicted entry's WAV file is deleted and its key is no longer replayable.
internal class VoiceCacheMap(
    private val manager: SceneVoicePlaybackManager
) : LinkedHashMap<String, VoiceCacheEntry>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VoiceCacheEntry>?): Boolean {
        // Evicts only past 48 entries; with access order, the eldest is the least recently used.
        if (size <= 48) return false
        val eldestKey = eldest?.key
        eldest?.value?.wavFile?.let { file ->
            if (file.exists()) {
                file.delete()
            }
        }
        // Drop the evicted key from every replayable set, since its audio file is gone.
        manager.replayableKeysByMessageId.values.forEach { keys ->
            if (eldestKey != null) {
                keys.remove(eldestKey)
            }
        }
        return true
    }
}
