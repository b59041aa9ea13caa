/*
 * Screen snapshot: package, activity, display size, XML and optional JPEG screenshot bytes.
 */
package cn.com.cyvera.androidgui

data class AndroidGuiPlatformState(
    val packageName: String,
    val activityName: String,
    val displayWidth: Int,
    val displayHeight: Int,
    val xml: String,
    val screenshotJpeg: ByteArray?,
)
