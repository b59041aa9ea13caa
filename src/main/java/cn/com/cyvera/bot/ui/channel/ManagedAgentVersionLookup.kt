/*
 * Defines a suspending single-method lookup from a package name to a nullable latest-version
 * string.
 */
package cn.com.cyvera.bot.ui.channel

fun interface ManagedAgentVersionLookup {
    suspend fun latest(packageName: String): String?
}
