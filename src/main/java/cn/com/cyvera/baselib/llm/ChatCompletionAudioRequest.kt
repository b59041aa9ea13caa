/*
 * Serializable data class holding two required strings, voice and format, with no defaults.
 */
package cn.com.cyvera.baselib.llm

import kotlinx.serialization.Serializable

@Serializable
data class ChatCompletionAudioRequest(
    val voice: String,
    val format: String
)
