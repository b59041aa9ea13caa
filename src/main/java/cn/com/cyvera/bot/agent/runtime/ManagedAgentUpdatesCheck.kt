/*
 * Refreshes the stored version record for one agent's managed adapter package. It splits the
 * package spec into a name and a target version, then takes the installed version from the local
 * probe. It fetches the latest version from the registry only when remote is set, and saves the
 * merged record. Without remote, the previous latest version, check time and registry error are
 * carried over.
 */
package cn.com.cyvera.bot.agent.runtime

import java.util.concurrent.CancellationException

internal suspend fun ManagedAgentUpdates.checkDistribution(
    profile: AcpAgentProfile,
    distributionId: String,
    localResult: Result<Map<String, String?>>,
    remote: Boolean,
) {
    val adapterPackage = checkNotNull(profile.officialRuntime?.managedAdapterPackage)
    // An '@' at index 0 starts a scoped package name, so only a later one separates the version.
    val versionSeparator = adapterPackage.lastIndexOf('@')
    val packageName = if (versionSeparator > 0) adapterPackage.substring(0, versionSeparator) else adapterPackage
    val targetVersion = adapterPackage.removePrefix(packageName)
        .removePrefix("@")
        .ifEmpty { "latest" }
    // The target counts as pinned only when compareAgentVersions returns non-null for it compared
    // with itself.
    val pinned = compareAgentVersions(targetVersion, targetVersion) != null
    val previous = stored(distributionId, profile.id)
    var probeError = if (localResult.isFailure) "local_probe_failed" else null
    val installedVersions = localResult.getOrNull()
    val installedVersion = installedVersions?.get(profile.id)
    // A successful probe whose map lacks this profile is still recorded as a failed probe.
    if (installedVersions != null && !installedVersions.containsKey(profile.id)) {
        probeError = "local_probe_failed"
    }
    val latestVersion = when {
        !remote -> previous?.latestVersion
        else -> try {
            latestVersion(packageName)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            probeError = probeError ?: "registry_unavailable"
            null
        }
    }
    save(distributionId, profile.id, ManagedAgentVersion(
        installedVersion = installedVersion,
        latestVersion = latestVersion,
        targetVersion = if (pinned) targetVersion else latestVersion,
        checkedAt = if (remote) now() else previous?.checkedAt,
        error = probeError ?: if (!remote) previous?.error?.takeIf { it == "registry_unavailable" } else null,
        pinned = pinned,
    ))
}
