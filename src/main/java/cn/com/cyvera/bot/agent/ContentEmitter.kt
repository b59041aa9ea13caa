package cn.com.cyvera.bot.agent

/**
 * Emits the textual content of an LLM response to a callback.
 */
class ContentEmitter(
    private val onContentUpdate: suspend (String) -> Unit,
    private val content: String,
) {
    suspend fun emit() {
        // Passes the whole content string unchanged in one call.
        onContentUpdate(content)
    }
}
