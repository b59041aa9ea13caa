package cn.com.cyvera.bot.omniflow

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.Phone
import cn.com.cyvera.bot.start.SystemScreens
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmniFlowHostCallsTest {
    init {
        // The host is one per process; each test's app (a new process under Robolectric) gets its own.
        OmniPluginHost::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        System.setProperty(OmniFlowAppPlatform.PYTHON_SETTING, File("../stubs/omniflow/omniflow_runtime.py").absolutePath)
    }

    private val dart = DartSide()

    private fun tool(name: String, vararg args: Pair<String, Any?>) =
        dart.call(OmniFlowToolChannel.CHANNEL, "callTool", hashMapOf("name" to name, "arguments" to hashMapOf(*args))) { Phone.step() }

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

    @Test
    fun observeAndActWorkTheScreenThroughTheAccessibilityService() {
        assertEquals("accessibility_service_unavailable", tool("host_call", "name" to "observe").message)
        var clicks = 0
        val button = View(dart.activity).apply { setOnClickListener { clicks++ } }
        dart.activity.findViewById<FrameLayout>(android.R.id.content)!!.addView(button, FrameLayout.LayoutParams(60, 60).apply { setMargins(80, 180, 0, 0) })
        shadowOf(Looper.getMainLooper()).idle()
        val service = Phone.enableAccessibility(dart.activity)
        try {
            val screen = (tool("host_call", "name" to "observe").result as Map<*, *>)["value"] as Map<*, *>
            assertTrue((screen["state_id"] as String).isNotEmpty() && (screen["xml"] as String).contains("clickable=\"true\""))
            val tap = hashMapOf("tool" to "tap", "arguments" to hashMapOf("x" to 100, "y" to 200))
            val acted = (tool("host_call", "name" to "act", "payload" to tap).result as Map<*, *>)["value"] as Map<*, *>
            assertEquals(listOf(true, "tap done", 1), listOf(acted["success"], acted["message"], clicks))
        } finally {
            service.onDestroy()
        }
    }
}
