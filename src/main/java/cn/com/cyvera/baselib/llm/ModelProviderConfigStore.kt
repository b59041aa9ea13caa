package cn.com.cyvera.baselib.llm

import com.google.gson.annotations.SerializedName

internal class ModelProviderConfigStore {
    /**
     * Gson writes the first name and also reads the one-letter alternates; statusText and revision
     * accept only their full names. Every field is nullable with a null default, so a missing key
     * stays null.
     */
    internal data class StoredModelProviderProfile(
        @SerializedName(value = "id", alternate = ["a"]) val id: String? = null,
        @SerializedName(value = "name", alternate = ["b"]) val name: String? = null,
        @SerializedName(value = "baseUrl", alternate = ["c"]) val baseUrl: String? = null,
        @SerializedName(value = "apiKey", alternate = ["d"]) val apiKey: String? = null,
        @SerializedName(value = "customHeaders", alternate = ["e"]) val customHeaders: Map<String, String>? = null,
        @SerializedName(value = "sourceType", alternate = ["f"]) val sourceType: String? = null,
        @SerializedName(value = "readOnly", alternate = ["g"]) val readOnly: Boolean? = null,
        @SerializedName(value = "ready", alternate = ["h"]) val ready: Boolean? = null,
        @SerializedName("statusText") val statusText: String? = null,
        @SerializedName(value = "protocolType", alternate = ["i"]) val protocolType: String? = null,
        @SerializedName(value = "wireApi", alternate = ["j"]) val wireApi: String? = null,
        @SerializedName("revision") val revision: Long? = null
    )
}
