/*
 * Holds one agent's version-check result and renders it as an insertion-ordered payload map with a
 * derived updateAvailable flag.
 */
package cn.com.cyvera.bot.agent.runtime

data class ManagedAgentVersion(
    val installedVersion: String?,
    val latestVersion: String?,
    val targetVersion: String?,
    val checkedAt: Long?,
    val error: String?,
    val pinned: Boolean,
) {
    fun toPayload(): LinkedHashMap<String, Any?> {
        // The flag is true only when there is no error, both versions are known and installed
        // compares lower than target; a null comparison yields false.
        val updateAvailable = error == null && installedVersion != null && targetVersion != null &&
            compareAgentVersions(installedVersion, targetVersion)?.let { it < 0 } == true
        return linkedMapOf(
            "installedVersion" to installedVersion,
            "latestVersion" to latestVersion,
            "targetVersion" to targetVersion,
            "checkedAt" to checkedAt,
            "error" to error,
            "pinned" to pinned,
            "updateAvailable" to updateAvailable,
        )
    }
}
