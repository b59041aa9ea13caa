/*
 * Bundles the soul text with long-term and today's short memory, both defaulting to empty.
 */
package cn.com.cyvera.bot.agent

data class WorkspaceMemoryPromptContext(
    val soul: String,
    val longTermMemory: String = "",
    val todayShortMemory: String = ""
)
