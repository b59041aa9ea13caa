/*
 * Carries summary text and payload; artifacts and actions default to empty lists, and the image
 * data URL defaults to null.
 */
package cn.com.cyvera.bot.agent

data class BrowserUseOutcome(
    val summaryText: String,
    val payload: Map<String, Any?>,
    val artifacts: List<Map<String, Any?>> = emptyList(),
    val actions: List<Map<String, Any?>> = emptyList(),
    val imageDataUrl: String? = null,
)
