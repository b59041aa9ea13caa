/*
 * Outcome of one GUI action: success flag, message and free-form diagnostics.
 */
package cn.com.cyvera.androidgui

data class AndroidGuiActionResult(
    val success: Boolean,
    val message: String,
    val diagnostics: Map<String, Any?>,
)
