/*
 * Turns each emitted list of conversation entry headers into a list of loaded, projected entries
 * for one conversation. For every list, headers are filtered so tool entries pass only when they
 * match a required name, then deduplicated by id. Each remaining entry is loaded from the
 * repository and dropped if the load yields null. The rest pass through an output projector.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.baselib.database.AgentConversationEntryHeader

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CompactionToolCutoffFlow(
    private val source: Flow<List<AgentConversationEntryHeader>>,
    private val repository: AgentConversationHistoryRepository,
    private val required: Set<String>,
    private val conversationId: Long,
) : Flow<List<AgentConversationEntry>> {
    override suspend fun collect(collector: FlowCollector<List<AgentConversationEntry>>) {
        source.collect { headers ->
            val projector = AgentHistoryToolOutputProjection(repository)
            collector.emit(
                headers
                    // Non-tool entries are always kept; tool entries only when they match a required id.
                    .filter { header ->
                        !header.entryId.startsWith("tool:") ||
                            required.any { toolName ->
                                header.entryId == toolName.removePrefix("restored_") ||
                                    header.entryId.contains(":$toolName:")
                            }
                    }
                    .distinctBy { it.entryId }
                    .mapNotNull { header ->
                        val entry = repository.loadThreadEntryByIdSafe(
                            conversationId = conversationId,
                            conversationMode = header.conversationMode,
                            entryId = header.entryId,
                        ) ?: return@mapNotNull null
                        projector.project(entry)
                    }
            )
        }
    }
}
