package cn.com.cyvera.baselib.llm

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * Which provider profile and model each scene uses, as the user bound them (MMKV, one JSON list).
 */
object SceneModelBindingStore {
    private const val KEY = "scene_model_bindings_v1"
    private val gson = Gson()

    @JvmStatic
    fun getBindingEntries(): List<SceneModelBindingEntry> = synchronized(this) {
        runCatching {
            gson.fromJson<List<SceneModelBindingEntry>>(
                MMKV.defaultMMKV().decodeString(KEY) ?: return emptyList(),
                object : TypeToken<List<SceneModelBindingEntry>>() {}.type
            )
        }.getOrNull().orEmpty()
    }

    @JvmStatic
    fun getBindingMap(): Map<String, SceneModelBindingEntry> = getBindingEntries().associateBy { it.sceneId }

    @JvmStatic
    fun getBinding(sceneId: String): SceneModelBindingEntry? = getBindingMap()[sceneId]

    /** A scene has one binding: saving replaces the one it had. */
    @JvmStatic
    fun saveBinding(sceneId: String, providerProfileId: String, modelId: String) = synchronized(this) {
        require(sceneId.isNotBlank()) { "sceneId is required" }
        require(modelId.isNotBlank()) { "modelId is required" }
        val entry = SceneModelBindingEntry(sceneId.trim(), providerProfileId.trim(), modelId.trim())
        write(getBindingEntries().filterNot { it.sceneId == entry.sceneId } + entry)
    }

    @JvmStatic
    fun clearBinding(sceneId: String) = synchronized(this) {
        write(getBindingEntries().filterNot { it.sceneId == sceneId })
    }

    private fun write(entries: List<SceneModelBindingEntry>) {
        MMKV.defaultMMKV().encode(KEY, gson.toJson(entries))
    }
}
