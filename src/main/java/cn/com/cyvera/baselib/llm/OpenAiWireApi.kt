package cn.com.cyvera.baselib.llm

import java.util.Locale

/**
 * The two OpenAI wire APIs: "chat_completions" (the default) and "responses".
 */
object OpenAiWireApi {
    const val CHAT_COMPLETIONS = "chat_completions"
    const val RESPONSES = "responses"

    fun normalize(wireApi: String?): String =
        if (wireApi?.trim()?.lowercase(Locale.ROOT) == RESPONSES) RESPONSES else CHAT_COMPLETIONS

    fun isResponses(wireApi: String?): Boolean = normalize(wireApi) == RESPONSES
}
