/*
 * Cloud service access verdict with version details; the defaults allow access under a known
 * policy.
 */
package cn.com.cyvera.baselib.account

data class CloudServiceAccessState(
    val allowed: Boolean = true,
    val policyKnown: Boolean = true,
    val currentVersion: String = "",
    val minimumVersion: String = "",
    val message: String = "",
) {
    companion object
}
