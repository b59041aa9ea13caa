package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.bot.agent.tool.handlers.ToolHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * subagent_dispatch: runs each task as a subagent turn (the profile's system prompt, the task's
 * instruction with the results of the tasks it depends on) with the parent's model and tools (but
 * not subagent_dispatch itself), independent tasks in parallel up to the concurrency given. A task
 * whose dependency did not complete is skipped. The parent's router and catalog are bound after
 * this handler is made (OmniAgentExecutorLambda1).
 */
class SubagentDispatcher(
    private val locale: PromptLocale,
    private val llmClient: () -> HttpAgentLlmClient,
    private val parentRouter: () -> Any?,
    private val parentCatalog: () -> Any?,
) : ToolHandler {
    class SubagentRunResult(
        @JvmField val taskId: String,
        @JvmField val profileId: String,
        @JvmField val status: String,
        @JvmField val finalContent: String,
        @JvmField val toolCallSummaries: List<String>,
        @JvmField val taskIndex: Int,
    ) {
        fun toMap(): Map<String, Any?> = linkedMapOf(
            "taskId" to taskId, "profileId" to profileId, "status" to status, "result" to finalContent, "toolCalls" to toolCallSummaries,
        )
    }

    private class Task(val index: Int, val id: String, val instruction: String, val profileId: String, val dependsOn: List<String>)

    override val toolNames: Set<String> = setOf(TOOL_NAME)

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: AgentToolRegistry.RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any {
        val defaultProfile = (arguments["defaultProfileId"] as? JsonPrimitive)?.contentOrNull ?: SubagentProfileRegistry.general.id
        val tasks = (arguments["tasks"] as JsonArray).mapIndexed { index, item ->
            val task = item as JsonObject
            fun text(key: String) = (task[key] as? JsonPrimitive)?.contentOrNull
            Task(
                index,
                text("taskId") ?: "task-${index + 1}",
                text("instruction").orEmpty(),
                SubagentProfileRegistry.get(text("profileId") ?: defaultProfile).id,
                (task["dependsOn"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            )
        }
        val ids = tasks.map { it.id }
        require(ids.size == ids.toSet().size) { "taskId 重复" }
        require(tasks.all { ids.containsAll(it.dependsOn) && it.id !in it.dependsOn }) { "dependsOn 引用了本次之外的任务" }
        requireNoCycle(tasks)
        val concurrency = (arguments["concurrency"] as? JsonPrimitive)?.intOrNull?.coerceAtLeast(1) ?: tasks.size
        val registry = (parentCatalog() as AgentToolRegistry).without(toolNames)
        val router = (parentRouter() as AgentToolRouter).withRegistry(registry)
        val done = tasks.associate { it.id to CompletableDeferred<SubagentRunResult>() }
        val permits = Semaphore(concurrency)
        val results = coroutineScope {
            tasks.map { task ->
                async {
                    val dependencies = task.dependsOn.map { done.getValue(it).await() }
                    val result = if (dependencies.any { it.status != "completed" }) {
                        SubagentRunResult(task.id, task.profileId, "skipped", "", emptyList(), task.index)
                    } else {
                        permits.withPermit { run(task, dependencies, registry, router, toolCall, scopedToolCall) }
                    }
                    done.getValue(task.id).complete(result)
                    result
                }
            }.awaitAll()
        }
        return mapOf(
            "success" to results.all { it.status == "completed" },
            "tasks" to results.map { it.toMap() },
            "mergeInstruction" to (arguments["mergeInstruction"] as? JsonPrimitive)?.contentOrNull,
        )
    }

    private fun requireNoCycle(tasks: List<Task>) {
        val byId = tasks.associateBy { it.id }
        val finished = HashSet<String>()
        fun visit(id: String, path: Set<String>) {
            require(id !in path) { "dependsOn 存在循环：$id" }
            if (finished.add(id)) byId.getValue(id).dependsOn.forEach { visit(it, path + id) }
        }
        tasks.forEach { visit(it.id, emptySet()) }
    }

    /** One subagent turn; its tool calls are reported on the parent's subagent_dispatch card as progress. */
    private suspend fun run(
        task: Task,
        dependencies: List<SubagentRunResult>,
        registry: AgentToolRegistry,
        router: AgentToolRouter,
        parentCall: AssistantToolCall,
        parent: AgentCallback,
    ): SubagentRunResult {
        val profile = SubagentProfileRegistry.get(task.profileId)
        val summaries = mutableListOf<String>()
        val callback = object : AgentCallback {
            override suspend fun onToolCallStart(toolCallId: String, toolName: String, arguments: JsonObject) {
                parent.onToolCallProgress(parentCall.id, TOOL_NAME, SubagentDispatcherKt.normalizeSubagentProgressText("${task.id}: $toolName"), mapOf("taskId" to task.id))
            }

            override suspend fun onToolCallComplete(toolCallId: String, toolName: String, result: ToolExecutionResult) {
                summaries += SubagentDispatcherKt.normalizeSubagentProgressText("$toolName: " + result.modelContent().take(500))
            }
        }
        val language = if (locale == PromptLocale.ZH_CN) "请使用简体中文回答。" else "Reply in English."
        val request = ChatCompletionRequest(
            model = OmniAgentExecutor.DISPATCH_MODEL_SCENE,
            messages = listOf(
                ChatCompletionMessage("system", JsonPrimitive(profile.systemPrompt + "\n" + language)),
                ChatCompletionMessage("user", JsonPrimitive(SubagentDispatcherKt.buildSubagentInstruction(task.instruction, dependencies))),
            ),
        )
        return when (val result = AgentOrchestrator(registry).run(llmClient(), router, request, callback)) {
            is AgentResult.Success -> SubagentRunResult(task.id, profile.id, "completed", result.response.content, summaries, task.index)
            is AgentResult.Error -> SubagentRunResult(task.id, profile.id, "failed", result.message, summaries, task.index)
        }
    }

    companion object {
        const val TOOL_NAME = "subagent_dispatch"
    }
}
