package cn.com.cyvera.bot.agent

import java.util.Locale

/**
 * One indexed piece of a memory file: its stable id, the workspace-relative file it came from, the
 * section it sat under (null for none), its text and the raw form kept beside it.
 */
data class MemoryChunk(
    val id: String,
    val sourcePath: String,
    val sectionTitle: String?,
    val text: String,
    val rawText: String,
)

/**
 * The slug a long-term memory entry is loaded by: lower case, every run of characters that are
 * neither letters nor digits (CJK letters stay) turned into one '-', at most 48 characters. Two
 * texts may share a slug.
 */
fun String.makeSlug(): String =
    lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), "-")
        .trim('-')
        .take(48)
        .trimEnd('-')
        .ifEmpty { "memory" }
