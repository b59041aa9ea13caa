package cn.com.cyvera.baselib.llm

import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * How scene replies are read aloud: automatically or on request, with which voice and audio format
 * (MMKV key scene_voice_config_v1, JSON).
 */
data class SceneVoiceConfig(
    val autoPlay: Boolean = false,
    val voice: String = "",
    val format: String = "wav",
) {
    fun toMap(): Map<String, Any?> = mapOf("autoPlay" to autoPlay, "voice" to voice, "format" to format)

    companion object {
        private const val KEY = "scene_voice_config_v1"
        private val gson = Gson()

        fun load(): SceneVoiceConfig =
            runCatching { gson.fromJson(MMKV.defaultMMKV().decodeString(KEY), SceneVoiceConfig::class.java) }.getOrNull()
                ?: SceneVoiceConfig()

        fun save(config: SceneVoiceConfig) {
            MMKV.defaultMMKV().encode(KEY, gson.toJson(config))
        }
    }
}
