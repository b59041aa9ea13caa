package cn.com.cyvera.bot.plugin

import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginHostChannelTest {
    init {
        // The host is one per process; each test's app (a new process under Robolectric) gets its own.
        OmniPluginHost::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private val dart = DartSide()

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args))

    private fun plugins() = (call("listOmniPlugins").result as List<*>).associateBy { (it as Map<*, *>)["id"] }.mapValues { it.value as Map<*, *> }

    private fun action(pluginId: String, actionId: String, arguments: Map<String, Any?> = emptyMap()) =
        call("invokeOmniPluginAction", "pluginId" to pluginId, "actionId" to actionId, "arguments" to HashMap(arguments))

    @Test
    fun officialPluginsAreListedWithOmniVlmLiteEnabled() {
        val plugins = plugins()
        assertEquals(setOf("com.cyvera.agent-web", "com.cyvera.omni-vlm-lite", "com.cyvera.sandbox.notes"), plugins.keys)
        assertEquals(listOf(true, true), listOf("installed", "enabled").map { plugins.getValue("com.cyvera.omni-vlm-lite")[it] })
        assertEquals(false, plugins.getValue("com.cyvera.sandbox.notes")["installed"])
    }

    @Test
    fun aCorruptStateFileIsKeptAsideAndThePluginsStillList() {
        val state = File(dart.activity.filesDir, "omni_plugins/platform.json").apply { parentFile?.mkdirs(); writeText("{\"plugins\": [") }
        assertEquals(true, plugins().getValue("com.cyvera.omni-vlm-lite")["enabled"])
        assertEquals("{\"plugins\": [", File(state.path + ".corrupt").readText())
    }

    @Test
    fun installThenUpdateToTheRemoteCatalogsVersion() {
        assertEquals(true, (call("installOmniPlugin", "pluginId" to "com.cyvera.sandbox.notes").result as Map<*, *>)["enabled"])
        val catalog = """{"schemaVersion": 1, "plugins": [{"id": "com.cyvera.sandbox.notes", "version": "2", "adapterId": "sandbox-bundle",
            "runtimeSkill": {"id": "sandbox-notes", "packagedAssetPath": "plugins/sandbox-notes"}}]}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/catalog-main.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(catalog.toByteArray()) } }
            start()
        }
        try {
            dart.activity.getSharedPreferences("omni_plugins", 0).edit().putString("catalog_url", "http://127.0.0.1:${server.address.port}").commit()
            val updated = call("updateOmniPlugin", "pluginId" to "com.cyvera.sandbox.notes").result as Map<*, *>
            assertEquals(listOf("2", "1"), listOf(updated["version"], updated["previousVersion"]))
            assertEquals("2", plugins().getValue("com.cyvera.sandbox.notes")["installedVersion"])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun toolDefinitionsListTheDiscoveryToolAndTheInstalledBundlesTools() {
        call("installOmniPlugin", "pluginId" to "com.cyvera.sandbox.notes")
        val names = (call("listOmniPluginTools").result as List<*>).map { ((it as Map<*, *>)["function"] as Map<*, *>)["name"] }
        assertEquals(listOf("plugin_list", "notes_add", "notes_find", "notes_update", "notes_delete"), names)
    }

    @Test
    fun anEnabledPluginsActionRunsAndAnUnknownOneIsRefused() {
        call("installOmniPlugin", "pluginId" to "com.cyvera.agent-web")
        assertEquals("NOT_RUNNING", (action("com.cyvera.agent-web", "kimi.stop").result as Map<*, *>)["code"])
        assertEquals("OMNI_PLUGIN_ERROR", action("com.cyvera.agent-web", "kimi.restart").code)
        assertEquals("OMNI_PLUGIN_ERROR", action("com.cyvera.sandbox.notes", "notes_find").code)
    }

    @Test
    fun sandboxBundleInsertThenQuery() {
        call("installOmniPlugin", "pluginId" to "com.cyvera.sandbox.notes")
        val notes = "com.cyvera.sandbox.notes"
        assertEquals(1L, (action(notes, "notes_add", mapOf("values" to hashMapOf("title" to "Groceries", "body" to "milk"))).result as Map<*, *>)["id"])
        action(notes, "notes_add", mapOf("values" to hashMapOf("title" to "Call", "body" to "plumber")))
        val rows = (action(notes, "notes_find", mapOf("where" to hashMapOf("title" to "Call"))).result as Map<*, *>)["rows"] as List<*>
        assertEquals(listOf(mapOf("id" to 2L, "title" to "Call", "body" to "plumber")), rows)
        assertTrue(action(notes, "notes_find", mapOf("orderBy" to "id; DROP TABLE notes")).isError)
    }
}
