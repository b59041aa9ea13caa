package cn.com.cyvera.bot.agent

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * Kind 0 posts the request as a scene chat completion;
 * any other kind streams it through an agent LLM client bound to the current coroutine context.
 */
class WorkspaceMemoryServiceInferRollupByLlmToolResponse(
    private val request: ChatCompletionRequest,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The result type differs by kind, so callers must cast it.
        return when (kind) {
            0 -> HttpController.postSceneChatCompletion(request)
            else -> {
                // The scope argument is ignored; the client gets a new scope built from the
                // calling coroutine's context.
                val client = HttpAgentLlmClient(CoroutineScope(coroutineContext))
                client.streamTurn(request)
            }
        }
    }
}
