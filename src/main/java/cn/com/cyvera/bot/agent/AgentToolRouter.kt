package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.privileged.PrivilegedResult
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.tool.handlers.AgentToolHandlerHelper
import cn.com.cyvera.bot.agent.tool.handlers.ToolHandler
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * Routes the agent's tool calls to their handlers: a tool the registry does not offer, or that no
 * handler serves, and arguments its schema refuses get the router's error result; a handler's
 * failure is that tool's error; what a handler returns becomes the tool's result.
 */
class AgentToolRouter(
    private val registry: AgentToolRegistry,
    private val handlers: List<ToolHandler> = emptyList(),
    private val environment: DefaultAgentExecutionEnvironment? = null,
) {
    private val handlersByName: Map<String, ToolHandler> = handlers.flatMap { handler -> handler.toolNames.map { it to handler } }.toMap()

    /** The same handlers and run over another set of tools (a subagent's). */
    fun withRegistry(registry: AgentToolRegistry): AgentToolRouter = AgentToolRouter(registry, handlers, environment)

    suspend fun execute(call: AssistantToolCall, arguments: JsonObject, callback: AgentCallback): ToolExecutionResult {
        val name = call.function.name
        val handler = handlersByName[name]
        if (registry.allToolsByName[name] == null || handler == null || environment == null) {
            return ToolExecutionResult.Error(name, "Unknown tool: $name")
        }
        try {
            registry.validateArguments(name, arguments)
        } catch (e: IllegalArgumentException) {
            reportAgentDiagnosticMessage("$name arguments refused: ${e.message}")
            return ToolExecutionResult.Error(name, "Invalid arguments for $name: ${e.message}")
        }
        val descriptor = registry.runtimeDescriptor(name)
        val result = try {
            toResult(
                name,
                descriptor.displayName,
                handler.execute(call, arguments, descriptor, environment, AgentToolRouterScopedCallback(callback, call.id, name), NoOpAgentToolExecutionHandle()),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            OmniLog.w(TAG, "$name failed: ${e.message}")
            ToolExecutionResult.Error(name, e.message ?: e.javaClass.simpleName)
        }
        if (result is ToolExecutionResult.PermissionRequired) callback.onPermissionRequired(result.missing)
        return result
    }

    /** A handler's answer as the tool's result: results as they are, the other values as their JSON. */
    private fun toResult(name: String, displayName: String, value: Any?): ToolExecutionResult {
        fun json(value: Any?) = AgentToolHandlerHelper.toJson(value).toString()
        return when (value) {
            is ToolExecutionResult -> value
            is PrivilegedResult -> json(mapOf(
                "success" to value.success, "code" to value.code, "message" to value.message, "data" to value.data,
                "stdout" to value.stdout, "stderr" to value.stderr, "exitCode" to value.exitCode,
                "requiresConfirmation" to value.requiresConfirmation, "backend" to value.backend.name, "provider" to value.provider.name,
            )).let { ToolExecutionResult.ContextResult(name, value.message.ifBlank { value.code }, it, it, value.success) }
            is EmbeddedTerminalRuntime.SessionCommandResult -> ToolExecutionResult.TerminalResult(
                name, value.errorMessage ?: "exit ${value.exitCode}", value.output, json(mapOf(
                    "sessionId" to value.sessionId, "success" to value.success, "exitCode" to value.exitCode, "timedOut" to value.timedOut,
                    "output" to value.output, "currentDirectory" to value.currentDirectory, "errorMessage" to value.errorMessage,
                )), value.success,
            )
            is EmbeddedTerminalRuntime.SessionStartResult -> ToolExecutionResult.TerminalResult(
                name, value.sessionId, value.transcript,
                json(mapOf("sessionId" to value.sessionId, "currentDirectory" to value.currentDirectory, "transcript" to value.transcript)), true,
            )
            is EmbeddedTerminalRuntime.SessionReadResult -> ToolExecutionResult.TerminalResult(
                name, value.sessionId, value.transcript, json(mapOf(
                    "sessionId" to value.sessionId, "transcript" to value.transcript, "currentDirectory" to value.currentDirectory,
                    "commandRunning" to value.commandRunning,
                )), true,
            )
            is BrowserUseOutcome -> json(value.payload + mapOf("artifacts" to value.artifacts)).let {
                ToolExecutionResult.ContextResult(name, value.summaryText, it, it, value.payload["success"] != false, value.artifacts)
            }
            is Map<*, *> -> json(value).let {
                ToolExecutionResult.ContextResult(name, value["message"]?.toString() ?: displayName, it, it, value["success"] != false)
            }
            else -> json(value).let { ToolExecutionResult.ContextResult(name, value?.toString() ?: displayName, it, it) }
        }
    }

    companion object {
        private const val TAG = "AgentToolRouter"

        /** Logs why a tool call's arguments were refused. */
        fun reportAgentDiagnosticMessage(message: String) {
            OmniLog.w(TAG, message)
        }
    }
}
