package cn.com.cyvera.bot.omniflow

import android.content.Context
import cn.com.cyvera.bot.plugin.official.OmniFlowRuntimeInstaller
import com.google.gson.Gson
import java.io.File

/**
 * Starts OmniFlow's Python runtime from the installed bundle: its runtime.json names the
 * interpreter and the entry script. The setting PYTHON_SETTING (a system property) gives another
 * command to run in their place (the stand-in runtime of stubs/omniflow).
 */
class OmniFlowAppPlatform(val installer: OmniFlowRuntimeInstaller) {
    /**
     * Starts a runtime process for the operation and sends it {operation, payload} as its first
     * line; the process answers on its output (see OmniFlowPythonRuntime).
     */
    fun startProcess(context: Context, id: String, params: Map<String, Any?>): Process {
        val home = installer.directory
        val command = System.getProperty(PYTHON_SETTING)?.trim()?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+"))
            ?: packagedCommand(home)
        val process = ProcessBuilder(command)
            .directory(home.takeIf { it.isDirectory } ?: context.filesDir)
            .apply { environment()["OMNIFLOW_HOME"] = home.path }
            .start()
        try {
            process.outputStream.bufferedWriter().apply {
                write(gson.toJson(mapOf("operation" to id, "payload" to params)))
                newLine()
                flush()
            }
        } catch (e: Exception) {
            process.destroy()
            throw e
        }
        return process
    }

    private fun packagedCommand(home: File): List<String> {
        val manifest = File(home, "runtime.json").takeIf { it.isFile }
            ?: throw IllegalStateException("omniflow_runtime_not_installed")
        val values = gson.fromJson(manifest.readText(), Map::class.java)
        val python = File(home, values["python"]?.toString().orEmpty())
        check(python.canExecute()) { "omniflow_python_missing:${python.path}" }
        return listOf(python.path, File(home, values["entry"]?.toString().orEmpty()).path)
    }

    companion object {
        const val PYTHON_SETTING = "cn.com.cyvera.bot.omniflow_python"

        private val gson = Gson()
    }
}
