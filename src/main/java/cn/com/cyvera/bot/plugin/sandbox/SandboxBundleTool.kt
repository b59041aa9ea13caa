package cn.com.cyvera.bot.plugin.sandbox

import kotlinx.serialization.Serializable

/**
 * A tool of a sandbox bundle: the executor names the database command it runs (query, insert,
 * update or delete) on its table.
 */
@Serializable
data class SandboxBundleTool(
    val name: String,
    val displayName: String = "",
    val description: String = "",
    val executor: String = "",
    val table: String = "",
) {
    companion object {
        val TOOL_NAME = Regex("^[a-z][a-z0-9_]{0,63}$")

        val SUPPORTED_EXECUTORS = setOf("query", "insert", "update", "delete")
    }
}
