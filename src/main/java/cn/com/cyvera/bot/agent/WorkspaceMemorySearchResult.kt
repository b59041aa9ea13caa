/*
 * One memory search: the query, whether embeddings or the lexical fallback were used, and the
 * ordered hits.
 */
package cn.com.cyvera.bot.agent

import java.util.ArrayList

data class WorkspaceMemorySearchResult(
    val query: String,
    val usedEmbedding: Boolean,
    val fallbackLexical: Boolean,
    val hits: ArrayList<WorkspaceMemorySearchHit>
)
