/*
 * Defines the closed set of sandbox plugin commands: two project-level actions over a source
 * directory and its manifest, and four table operations scoped by plugin id.
 */
package cn.com.cyvera.bot.plugin.sandbox

import java.io.File

/**
 * Being sealed, a when over these commands can be exhaustive without an else branch.
 */
sealed interface SandboxPluginCommand {
    data class CheckProject(
        val sourceDirectory: File,
        val manifest: SandboxProjectManifest
    ) : SandboxPluginCommand
    data class PublishProject(
        val sourceDirectory: File,
        val manifest: SandboxProjectManifest
    ) : SandboxPluginCommand
    /**
     * orderBy is nullable, so a query can carry no ordering at all.
     */
    data class Query(
        val pluginId: String,
        val table: String,
        val where: Map<String, Any?>,
        val orderBy: String?,
        val limit: Int
    ) : SandboxPluginCommand
    /**
     * LinkedHashMap keeps values in insertion order, so iterating them is predictable.
     */
    data class Insert(
        val pluginId: String,
        val table: String,
        val values: LinkedHashMap<String, Any?>
    ) : SandboxPluginCommand
    data class Update(
        val pluginId: String,
        val table: String,
        val id: Any,
        val values: LinkedHashMap<String, Any?>
    ) : SandboxPluginCommand
    data class Delete(
        val pluginId: String,
        val table: String,
        val id: Any
    ) : SandboxPluginCommand
}
