/*
 * Turns one agent tool call into a privileged request, checks it, and runs it on the privileged
 * backend. The JSON arguments are parsed into an Operation. Access is then reserved and a
 * PrivilegedRequest is built from it. Calls with no provider and no session are refused, as are
 * actions the backend does not list. When the policy demands it, the user is asked through the
 * prompt. Only then is the call routed to a session, raw-shell or generic backend method, and
 * every failure is returned as a result built from the reserved access rather than thrown.
 */
package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.privileged.PrivilegedActionPolicy
import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.baselib.privileged.PrivilegedRequest
import cn.com.cyvera.baselib.privileged.PrivilegedResult
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSessionPromptResult
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Parsed form of one call; nullable fields stay null when the key is absent, and arguments keeps
 * the inner object's raw JSON values until execute turns them into strings.
 */
data class Operation(
    val action: String,
    val arguments: Map<String, Any?>,
    val command: String?,
    val timeoutSeconds: Int?,
    val workingDirectory: String?,
    val environment: Map<String, String>,
    val sessionId: String?,
    val sessionName: String?,
)

/**
 * The agent's privileged tools: android_privileged_action runs one action the backend offers (for
 * example shell.exec or settings_control.get), and android_privileged_session_start/exec/read/stop
 * drive a persistent shell of the ACP session. Actions the policy marks ask the user through the
 * session's permission prompt first. The result is the PrivilegedResult.
 */
class PrivilegedToolHandler(private val context: Context) : ToolHandler {
    override val toolNames = setOf(ACTION, SESSION_START, SESSION_EXEC, SESSION_READ, SESSION_STOP)

    /** A call of the agent's tool router: sessions belong to the conversation and its ACP session, asked through its prompt. */
    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: AgentToolRegistry.RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any = execute(
        toolCall.function.name,
        arguments,
        "conversation-" + (environment.conversationId ?: environment.agentRunId),
        environment.acpSessionId,
        environment.promptSession,
    )

    /**
     * Optional values are absent when null, and isActive defaults to always true. A caller can
     * pass a liveness check, which is consulted before the prompt and again after the user
     * answers.
     */
    suspend fun execute(
        toolName: String,
        arguments: JsonObject,
        ownerId: String,
        acpSessionId: String?,
        prompt: XiaowanAgentSessionPromptResult?,
        isActive: () -> Boolean = { true },
    ): PrivilegedResult {
        val operation = operation(toolName, arguments)
        // Access is reserved before any check because each failure result below is built through
        // it.
        val access = PrivilegedCapabilityManager.get(context).reserve(ownerId, operation.sessionId, acpSessionId)
        // Each call gets a fresh random id. Argument values are turned into strings, so
        // {"n":5,"x":null} becomes {"n":"5","x":""}.
        val request = PrivilegedRequest(
            UUID.randomUUID().toString(),
            operation.action,
            operation.arguments.mapValues { text(it.value).orEmpty() },
            command = operation.command,
            timeoutSeconds = operation.timeoutSeconds,
            workingDirectory = operation.workingDirectory,
            environment = operation.environment,
            sessionId = operation.sessionId
        )
        val status = access.status
        // A session call without its session gets session_not_found from the access below.
        if (status.provider == PrivilegedProvider.NONE && operation.sessionId == null) {
            return access.failure(request, "permission_denied")
        }
        // Only android_privileged_action is checked against the offered actions. A missing action
        // parses as an empty string and fails here unless the backend lists it.
        if (toolName == ACTION && status.availableActions.none { it.action == operation.action }) {
            return access.failure(request, "unsupported_action")
                .copy(message = "The privileged backend does not offer ${operation.action}.")
        }
        val english = AppLocaleManager.isEnglish(context)
        // The action name is the permission the policy is asked about. The details show the
        // command or, when there is none, the string form of the argument map.
        val approved = request(
            operation.action,
            if (english) "Allow a privileged action?" else "允许执行高权限操作？",
            prompt,
            isActive,
            if (english) "The agent wants to run ${operation.action} with ${status.label} rights."
            else "智能体请求以 ${status.label} 权限执行 ${operation.action}。",
            operation.command ?: request.arguments.toString()
        )
        // Declining, having no prompt object, or ending the session while waiting all land here.
        if (!approved) return access.failure(request, "confirmation_required").copy(requiresConfirmation = true)
        return try {
            when (toolName) {
                // Passing confirmed = true is only reached after request() has approved the call
                // or found that no confirmation is needed.
                SESSION_START -> access.startPrivilegedSession(
                    operation.sessionName, operation.workingDirectory, operation.environment, confirmed = true
                )
                // A failing requireNotNull throws IllegalArgumentException, which the catch below
                // turns into an invalid_arguments result.
                SESSION_EXEC -> access.execPrivilegedSession(
                    requireNotNull(operation.sessionId) { "sessionId is required." },
                    requireNotNull(operation.command) { "command is required." },
                    operation.timeoutSeconds
                )
                SESSION_READ -> access.readPrivilegedSession(requireNotNull(operation.sessionId) { "sessionId is required." })
                SESSION_STOP -> access.stopPrivilegedSession(requireNotNull(operation.sessionId) { "sessionId is required." })
                else -> if (operation.action == "shell.exec") {
                    // For shell.exec, options read at the top level or inside arguments go
                    // straight to the raw shell, not through the request.
                    access.executeRawShell(
                        requireNotNull(operation.command) { "command is required." },
                        operation.timeoutSeconds,
                        operation.workingDirectory,
                        operation.environment
                    )
                } else {
                    // Adding the pair with plus overwrites any "confirmed" value the caller
                    // supplied.
                    access.execute(request.copy(arguments = request.arguments + ("confirmed" to "true")))
                }
            }
        } catch (error: IllegalArgumentException) {
            // Only argument errors are caught, and their message, such as "command is required.",
            // becomes the result message.
            access.failure(request, "invalid_arguments").copy(message = error.message.orEmpty())
        }
    }

    /**
     * Session tools map to fixed shell.session_* actions. For example,
     * {"action":"shell.exec","arguments":{"command":"ls"}} gives command "ls". sessionId and
     * sessionName are read only at the top level.
     */
    private fun operation(toolName: String, arguments: JsonObject): Operation {
        // A missing or non-object "arguments" value is treated as empty.
        val inner = arguments["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // android_privileged_action takes its options beside action or inside arguments.
        fun field(name: String) = arguments[name] ?: inner[name]
        return Operation(
            action = when (toolName) {
                SESSION_START -> "shell.session_start"
                SESSION_EXEC -> "shell.session_exec"
                SESSION_READ -> "shell.session_read"
                SESSION_STOP -> "shell.session_stop"
                else -> text(arguments["action"]).orEmpty()
            },
            arguments = inner,
            command = text(field("command")),
            timeoutSeconds = (field("timeoutSeconds") as? JsonPrimitive)?.intOrNull,
            workingDirectory = text(field("workingDirectory")),
            environment = (field("environment") as? JsonObject)?.mapValues { text(it.value).orEmpty() }.orEmpty(),
            sessionId = text(arguments["sessionId"]),
            sessionName = text(arguments["sessionName"]),
        )
    }

    /**
     * JSON strings lose their quotes, and numbers and booleans give their literal text. Objects
     * and arrays give their JSON text.
     */
    private fun text(value: Any?): String? = when (value) {
        null, is JsonNull -> null
        is JsonPrimitive -> value.content
        else -> value.toString()
    }

    /**
     * Returns whether the call may proceed. Liveness is checked before the policy, so an ended
     * session is refused even for actions that need no confirmation.
     */
    private suspend fun request(
        permission: String,
        title: String,
        callbackDispatcher: XiaowanAgentSessionPromptResult?,
        isActive: () -> Boolean,
        reason: String,
        details: String
    ): Boolean {
        if (!isActive()) {
            return false
        }
        if (!PrivilegedActionPolicy.requiresConfirmation(permission)) {
            return true
        }
        // When the policy needs confirmation and there is no prompt object, the call is refused.
        val dispatcher = callbackDispatcher ?: return false
        val approved = dispatcher.requestPermission(title, reason, details)
        // The session may have ended while waiting for the user
        return approved && isActive()
    }

    /**
     * These names must match both toolNames and the branches in execute and operation.
     */
    companion object {
        const val ACTION = "android_privileged_action"
        const val SESSION_START = "android_privileged_session_start"
        const val SESSION_EXEC = "android_privileged_session_exec"
        const val SESSION_READ = "android_privileged_session_read"
        const val SESSION_STOP = "android_privileged_session_stop"
    }
}
