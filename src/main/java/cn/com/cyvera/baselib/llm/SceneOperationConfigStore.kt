package cn.com.cyvera.baselib.llm

import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * Whether screen operation runs on the official service or on the user's own model (MMKV key
 * scene_operation_config_v1, JSON).
 */
object SceneOperationConfigStore {
    const val KEY = "scene_operation_config_v1"
    val gson = Gson()

    fun getConfig(): SceneOperationConfig =
        runCatching { gson.fromJson(MMKV.defaultMMKV().decodeString(KEY), SceneOperationConfig::class.java) }.getOrNull()
            ?: SceneOperationConfig(false)
}

/** The binding source a scene shows for this config. */
fun SceneOperationConfig.toBindingSource(): String = if (useOfficialService) "official" else "custom"

fun SceneOperationConfig.toDisplayName(): String = if (useOfficialService) "Official service" else "Custom model"
