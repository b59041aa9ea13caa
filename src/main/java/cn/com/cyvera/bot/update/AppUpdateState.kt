/*
 * Holds one result of an app update check plus the cloud service policy fields, and flattens it to
 * a string-keyed map.
 */
package cn.com.cyvera.bot.update

/**
 * Only the two versions and hasUpdate are required; every other field defaults to 0L, an empty
 * string or false, so a state built from the version comparison alone is valid.
 */
data class AppUpdateState(
    val currentVersion: String,
    val latestVersion: String,
    val hasUpdate: Boolean,
    val checkedAt: Long = 0L,
    val publishedAt: Long = 0L,
    val releaseUrl: String = "",
    val releaseNotes: String = "",
    val apkName: String = "",
    val apkDownloadUrl: String = "",
    val cloudServicePolicyKnown: Boolean = false,
    val cloudServicePolicyEnabled: Boolean = false,
    val cloudServiceAccessAllowed: Boolean = false,
    val cloudServiceMinimumVersion: String = "",
    val cloudServicePolicyMessage: String = "",
    val cloudServicePolicyCheckedAt: Long = 0L
) {
    /**
     * Keys match the property names one to one; a new property is left out of the map unless an
     * entry is added here.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "currentVersion" to currentVersion,
            "latestVersion" to latestVersion,
            "hasUpdate" to hasUpdate,
            "checkedAt" to checkedAt,
            "publishedAt" to publishedAt,
            "releaseUrl" to releaseUrl,
            "releaseNotes" to releaseNotes,
            "apkName" to apkName,
            "apkDownloadUrl" to apkDownloadUrl,
            "cloudServicePolicyKnown" to cloudServicePolicyKnown,
            "cloudServicePolicyEnabled" to cloudServicePolicyEnabled,
            "cloudServiceAccessAllowed" to cloudServiceAccessAllowed,
            "cloudServiceMinimumVersion" to cloudServiceMinimumVersion,
            "cloudServicePolicyMessage" to cloudServicePolicyMessage,
            "cloudServicePolicyCheckedAt" to cloudServicePolicyCheckedAt
        )
    }
}
