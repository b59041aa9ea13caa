/*
 * Serializable record where only name is required; the other fields default to empty text, an
 * empty JSON object, or null.
 */
package cn.com.cyvera.baselib.llm

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ChatCompletionFunction(
    val name: String,
    val description: String = "",
    val parameters: JsonObject = JsonObject(emptyMap()),
    val strict: Boolean? = null,
)
