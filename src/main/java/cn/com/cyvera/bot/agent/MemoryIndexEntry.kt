/*
 * Describes one indexed memory text, with its source, optional date and slug, and an optional
 * embedding vector.
 */
package cn.com.cyvera.bot.agent

/**
 * Embedding defaults to empty, and updatedAt defaults to the creation time in epoch milliseconds.
 */
data class MemoryIndexEntry(
    val id: String,
    val source: String,
    val date: String?,
    val text: String,
    val slug: String? = null,
    val embedding: List<Double> = emptyList(),
    val embeddingConfigId: String? = null,
    val embeddingDimensions: Int? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
