/*
 * Pairs userscript metadata with its source text, an optional source URL and the blocked grant
 * names.
 */
package cn.com.cyvera.bot.agent

data class BrowserUserscriptInstallPreview(
    val metadata: BrowserUserscriptMetadata,
    val source: String,
    val sourceUrl: String?,
    val blockedGrants: List<String>,
)
