/*
 * Carries the outcome of an external APK install and flattens it into a string-keyed map via
 * toMap.
 */
package cn.com.cyvera.bot.manager

data class ExternalApkInstallResult(
    val success: Boolean,
    val status: String,
    val message: String,
    val filePath: String?
) {
    fun toMap(): Map<String, Any?> =
        mapOf("success" to success, "status" to status, "message" to message, "filePath" to filePath)
}
