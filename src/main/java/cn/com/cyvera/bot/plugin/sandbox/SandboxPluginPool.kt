package cn.com.cyvera.bot.plugin.sandbox

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.plugin.OmniPlugin
import cn.com.cyvera.bot.plugin.OmniPluginContribution
import cn.com.cyvera.bot.plugin.OmniPluginDescriptor
import cn.com.cyvera.bot.plugin.OmniPluginProvider
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/**
 * The published sandbox plugins, one folder each (named by the plugin id) under
 * omni_plugins/sandbox, and the sandbox commands: checking and publishing a project, and the
 * database commands of a published plugin (which needs the database permission).
 */
class SandboxPluginPool(private val context: Context) {
    val root: File get() = File(context.filesDir, "omni_plugins/sandbox")

    /** The provider of the plugin published in dir, or null when its plugin.json is missing or invalid. */
    fun loadProvider(dir: File): OmniPluginProvider? {
        val manifest = readManifest(dir) ?: return null
        if (manifest.id != dir.name || problems(dir, manifest).isNotEmpty()) {
            OmniLog.w(TAG, "Sandbox plugin ${dir.name} is left out: its project is invalid")
            return null
        }
        val descriptor = OmniPluginDescriptor(manifest.id, manifest.name, manifest.description, manifest.version)
        return object : OmniPluginProvider {
            override val descriptor = descriptor

            override fun create(): OmniPlugin = object : OmniPlugin {
                override fun contribute(): OmniPluginContribution {
                    val handler = SandboxBundleToolHandler(context, toolkit(dir, manifest).tools, manifest.id, dir, schemaPath(manifest))
                    return OmniPluginContribution(handler.definitions(), listOf(handler))
                }
            }
        }
    }

    fun execute(command: SandboxPluginCommand): JsonObject = when (command) {
        is SandboxPluginCommand.CheckProject -> buildJsonObject {
            val problems = problems(command.sourceDirectory, command.manifest)
            put("ok", problems.isEmpty())
            putJsonArray("problems") { problems.forEach { add(it) } }
        }
        is SandboxPluginCommand.PublishProject -> {
            val problems = problems(command.sourceDirectory, command.manifest)
            require(problems.isEmpty()) { problems.joinToString("; ") }
            val target = File(root, command.manifest.id)
            target.deleteRecursively()
            command.sourceDirectory.copyRecursively(target)
            buildJsonObject {
                put("published", command.manifest.id)
                put("path", target.path)
            }
        }
        is SandboxPluginCommand.Query -> database(command.pluginId).use { it.execute(command) }
        is SandboxPluginCommand.Insert -> database(command.pluginId).use { it.execute(command) }
        is SandboxPluginCommand.Update -> database(command.pluginId).use { it.execute(command) }
        is SandboxPluginCommand.Delete -> database(command.pluginId).use { it.execute(command) }
    }

    private fun database(pluginId: String): AndroidSandboxPluginDatabase {
        val dir = File(root, pluginId)
        val manifest = readManifest(dir) ?: throw IllegalArgumentException("Unknown sandbox plugin: $pluginId")
        require("database" in manifest.permissions) { "Sandbox plugin $pluginId has no database permission" }
        return AndroidSandboxPluginDatabase.openIn(dir, schemaPath(manifest))
    }

    private fun readManifest(dir: File): SandboxProjectManifest? = runCatching {
        SandboxProjectManifest.json.decodeFromString(SandboxProjectManifest.serializer(), File(dir, SandboxProjectManifest.FILE_NAME).readText())
    }.getOrNull()

    private fun toolkit(dir: File, manifest: SandboxProjectManifest): SandboxBundleDefinition {
        val file = File(dir, manifest.toolkit.path).takeIf { it.isFile } ?: return SandboxBundleDefinition(1)
        return SandboxBundleDefinition.json.decodeFromString(SandboxBundleDefinition.serializer(), file.readText())
    }

    private fun schemaPath(manifest: SandboxProjectManifest): String? =
        manifest.database.schema.takeIf { "database" in manifest.permissions }

    /** What keeps a project from being published: its id, permissions, schema and toolkit. */
    private fun problems(dir: File, manifest: SandboxProjectManifest): List<String> = buildList {
        if (!SandboxProjectManifest.ID.matches(manifest.id)) add("Invalid plugin id: ${manifest.id}")
        manifest.permissions.filter { it !in SandboxProjectPermission.supported }.forEach { add("Unsupported permission: $it") }
        if ("database" in manifest.permissions && !File(dir, manifest.database.schema).isFile) {
            add("Missing database schema: ${manifest.database.schema}")
        }
        val tools = runCatching { toolkit(dir, manifest).tools }.getOrElse { add("Invalid toolkit: ${it.message}"); emptyList() }
        tools.filter { !SandboxBundleTool.TOOL_NAME.matches(it.name) || it.executor !in SandboxBundleTool.SUPPORTED_EXECUTORS }
            .forEach { add("Invalid tool: ${it.name}") }
        if (tools.isNotEmpty() && "database" !in manifest.permissions) add("Tools need the database permission")
    }

    private companion object {
        const val TAG = "SandboxPluginPool"
    }
}
