/*
 * Parses a text setting into one of two APK download sources.
 */
package cn.com.cyvera.bot.update

enum class ApkDownloadSource(val value: String) {
    GITHUB("github"),
    WORKER("worker");

    companion object {
        fun fromValue(value: String?): ApkDownloadSource {
            val normalized = value?.trim()?.lowercase()
            // Only values like " GitHub " give GITHUB; null or anything else gives WORKER.
            return if (normalized == GITHUB.value) GITHUB else WORKER
        }
    }
}
