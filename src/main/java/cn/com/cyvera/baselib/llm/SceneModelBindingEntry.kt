/*
 * Pairs a scene ID with a provider profile ID and a model ID as one Gson-mapped record.
 */
package cn.com.cyvera.baselib.llm

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the full key names but also reads the alternate keys a, b and c.
 */
data class SceneModelBindingEntry(
    @SerializedName(value = "sceneId", alternate = ["a"])
    val sceneId: String,
    @SerializedName(value = "providerProfileId", alternate = ["b"])
    val providerProfileId: String,
    @SerializedName(value = "modelId", alternate = ["c"])
    val modelId: String
)
