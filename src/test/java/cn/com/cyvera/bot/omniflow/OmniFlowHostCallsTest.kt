package cn.com.cyvera.bot.omniflow

import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.SystemScreens
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmniFlowHostCallsTest {
    init {
        // The host is one per process; each test's app (a new process under Robolectric) gets its own.
        OmniPluginHost::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.setProperty(OmniFlowAppPlatform.PYTHON_SETTING, File("../stubs/omniflow/omniflow_runtime.py").absolutePath)
    }

    private val dart = DartSide()

    private fun tool(name: String, vararg args: Pair<String, Any?>) =
        dart.call(OmniFlowToolChannel.CHANNEL, "callTool", hashMapOf("name" to name, "arguments" to hashMapOf(*args)))

    @Test
    fun theRuntimesHostCallsReachTheAppsAndTheRunLogs() {
        SystemScreens.installApp("com.example.maps", "Maps")
        val apps = (tool("installed_apps").result as Map<*, *>)["apps"] as List<*>
        assertEquals(true, apps.contains(mapOf("package_name" to "com.example.maps", "app_name" to "Maps")))

        val runId = (tool("record_run", "goal" to "Open maps", "steps" to arrayListOf("open_app", "finished")).result as Map<*, *>)["run_id"]
        val runs = (tool("run_logs", "limit" to 5).result as Map<*, *>)["runs"] as List<*>
        assertEquals(listOf(runId to "success"), runs.map { (it as Map<*, *>)["run_id"] to it["status"] })
        val log = tool("run_log", "run_id" to runId).result as Map<*, *>
        assertEquals(listOf("open_app", "finished"), (log["steps"] as List<*>).map { (it as Map<*, *>)["action"] })

        val unknown = tool("host_call", "name" to "no_such_call")
        assertEquals("OMNIFLOW_TOOL_FAILED" to "unsupported_host_call:no_such_call", unknown.code to unknown.message)
    }
}
