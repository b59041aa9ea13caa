package cn.com.cyvera.baselib.llm

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The model scenes the app runs (dispatch, context compaction, memory embedding, screen
 * operation...), read from the bundled R.raw.model_scenes_default: each scene has a default model
 * and may take its model from another scene.
 */
object ModelSceneRegistry {
    /** How a scene's answer is read: as plain text or as a JSON object. */
    enum class ResponseParser(val wireValue: String) {
        TEXT("text"),
        JSON("json");

        companion object {
            fun fromWireValue(value: String?): ResponseParser = entries.firstOrNull { it.wireValue == value } ?: TEXT
        }
    }

    /** Where a scene's request goes when no binding routes it to a provider profile. */
    enum class SceneTransport(val wireValue: String) {
        OPENAI_COMPATIBLE("openai_compatible"),
        PLATFORM("platform");

        companion object {
            fun fromWireValue(value: String?): SceneTransport = entries.firstOrNull { it.wireValue == value } ?: OPENAI_COMPATIBLE
        }
    }

    /** Where a scene's definition comes from. */
    enum class SceneConfigSource(val wireValue: String) {
        BUILTIN("builtin")
    }

    data class SceneInfo(
        val sceneId: String,
        val description: String,
        val model: String,
        val inheritsModelFrom: String?,
        val transport: SceneTransport,
        val responseParser: ResponseParser,
    )

    /** A scene as requests use it (fields read directly from Java). */
    data class SceneRuntimeProfile(
        @JvmField val sceneId: String,
        @JvmField val description: String,
        @JvmField val model: String,
        @JvmField val inheritsModelFrom: String?,
        @JvmField val transport: SceneTransport,
        @JvmField val configSource: SceneConfigSource,
        @JvmField val responseParser: ResponseParser,
    )

    /** The bundled scenes are read through it; the App is the default. */
    @Volatile
    var applicationContext: Context? = null
        get() = field ?: runCatching { App.getInstance() }.getOrNull()

    val gson = Gson()

    val builtinSceneMap: Map<String, SceneInfo> by lazy { loadBuiltinScenes() }

    /** A scene whose model is missing or blank gives null. */
    fun parseSceneInfo(sceneId: String, raw: Map<String, Any?>): SceneInfo? {
        val model = (raw["model"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return SceneInfo(
            sceneId = sceneId,
            description = (raw["description"] as? String).orEmpty(),
            model = model,
            inheritsModelFrom = (raw["inheritsModelFrom"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            transport = SceneTransport.fromWireValue(raw["transport"] as? String),
            responseParser = ResponseParser.fromWireValue(raw["responseParser"] as? String),
        )
    }

    @JvmStatic
    fun getRuntimeProfile(sceneId: String): SceneRuntimeProfile? = builtinSceneMap[sceneId]?.let {
        SceneRuntimeProfile(it.sceneId, it.description, it.model, it.inheritsModelFrom, it.transport, SceneConfigSource.BUILTIN, it.responseParser)
    }

    // Reads the bundled scene configuration; any failure yields an empty map.
    private fun loadBuiltinScenes(): Map<String, SceneInfo> {
        // This same empty map is returned both when the context is missing and on any exception,
        // so the result alone does not tell the two apart.
        val emptyScenes = emptyMap<String, SceneInfo>()
        try {
            val applicationContext = applicationContext
            // Without an application context, the raw resource cannot be opened.
            if (applicationContext == null) {
                OmniLog.e(
                    "ModelSceneRegistry",
                    "\u274c ApplicationContext \u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u52a0\u8f7d\u5185\u7f6e\u914d\u7f6e",
                    null
                )
                return emptyScenes
            }
            val stream = applicationContext.resources.openRawResource(R.raw.model_scenes_default)
            // use closes the reader and the resource stream even if reading throws.
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { reader ->
                reader.readText()
            }
            // Each top-level key names a scene whose value is a raw field map. Malformed JSON
            // throws, and a null result from empty text fails at the assignment, so both end in
            // the catch below.
            val rawMap: Map<String, Map<String, Any?>> = gson.fromJson(
                text,
                object : TypeToken<Map<String, Map<String, Any?>>>() {}.type
            )
            // LinkedHashMap keeps scenes in the order rawMap yields them.
            val scenes = LinkedHashMap<String, SceneInfo>()
            for ((key, value) in rawMap) {
                // A scene that parses to null is skipped with a warning, and the remaining scenes
                // still load.
                val info = parseSceneInfo(key, value)
                if (info != null) {
                    scenes[key] = info
                    continue
                }
                OmniLog.w(
                    "ModelSceneRegistry",
                    "\u5185\u7f6e\u573a\u666f " + key +
                        " \u7f3a\u5c11\u6709\u6548 model \u5b57\u6bb5\uff0c\u8df3\u8fc7",
                    null
                )
            }
            OmniLog.i(
                "ModelSceneRegistry",
                "\u2705 \u5185\u7f6e\u914d\u7f6e\u52a0\u8f7d\u6210\u529f\uff0c\u5171 " + scenes.size +
                    " \u4e2a\u573a\u666f"
            )
            return scenes
        } catch (e: Exception) {
            // Only Exception is caught, so Errors such as OutOfMemoryError still propagate.
            OmniLog.e(
                "ModelSceneRegistry",
                "\u274c \u52a0\u8f7d\u5185\u7f6e\u914d\u7f6e\u5931\u8d25\uff0c\u5c06\u4f7f\u7528\u7a7a\u914d\u7f6e",
                e
            )
            return emptyScenes
        }
    }
}
