package cn.com.cyvera.bot.omniflow

/**
 * Whether OmniFlow can be used: its runtime is installed (a bundle is bound) and enabled (the OmniVLM
 * Lite plugin is active).
 */
class OmniFlowPluginRuntime {
    @Volatile
    var installed = false

    @Volatile
    var enabled = false

    fun uninstall() {
        OmniFlow.shutdown()
        enabled = false
        installed = false
        OmniFlowPythonRuntime.platform = null
        OmniFlowPythonRuntime.runtimeProvider = null
    }

    companion object {
        val shared = OmniFlowPluginRuntime()
    }
}
