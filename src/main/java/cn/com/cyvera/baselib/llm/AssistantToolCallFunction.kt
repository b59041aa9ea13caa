/*
 * Function name plus its arguments, held as a single string.
 */
package cn.com.cyvera.baselib.llm

import kotlinx.serialization.Serializable

@Serializable
data class AssistantToolCallFunction(
    val name: String,
    val arguments: String
)
