package cn.com.cyvera.bot.omniflow

/**
 * OmniFlow, the screen-operation runtime: its tool calls, the hooks a run reports progress to, and
 * its shutdown (the Python runtime's processes end).
 */
object OmniFlow {
    data class ToolCall(val name: String, val arguments: Map<String, Any?> = emptyMap())

    fun interface Hooks {
        fun onProgress(message: String, data: Map<String, Any?>)
    }

    fun shutdown() = OmniFlowPythonRuntime.stopAll()
}
