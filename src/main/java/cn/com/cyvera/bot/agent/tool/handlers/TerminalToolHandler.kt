/*
 * Handles the five terminal tools by reading each call's JSON arguments into a small typed
 * argument record and passing the record's fields, with the Android context, to
 * EmbeddedTerminalRuntime. A router call goes to the override, then to the name-based execute,
 * which picks the per-tool method that calls the runtime. The exec, read and stop tools all need a
 * non-blank sessionId string, and the handler keeps no state of its own between calls.
 */
package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Context
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Executes terminal tool calls.
 */
internal class TerminalToolHandler(private val context: Context) : ToolHandler {
    /**
     * timeoutSeconds is null when the key is missing or its value is not an Int, such as 2.5.
     */
    data class TerminalExecuteArgs(
        val command: String,
        val executionMode: String,
        val prootDistro: String?,
        val workingDirectory: String?,
        val timeoutSeconds: Int?,
    )

    data class TerminalSessionStartArgs(
        val sessionName: String?,
        val workingDirectory: String?,
    )

    data class TerminalSessionExecArgs(
        val sessionId: String,
        val command: String,
        val workingDirectory: String?,
    )

    /**
     * Also used as the argument record for terminal_session_stop.
     */
    data class TerminalSessionReadArgs(
        val sessionId: String,
    )

    /**
     * Each name here has its own branch in execute(toolName, arguments), so adding a name also
     * needs a new branch there, or calls to it end in the unknown-tool exception.
     */
    override val toolNames: Set<String> = setOf(
        "terminal_execute",
        "terminal_session_start",
        "terminal_session_exec",
        "terminal_session_read",
        "terminal_session_stop",
    )

    /**
     * Runs the named tool with the model's arguments and returns the runtime's result. Commands always run
     * in the selected distribution under proot: the executionMode and prootDistro given are not used.
     */
    /** A call of the agent's tool router. */
    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: AgentToolRegistry.RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any = execute(toolCall.function.name, arguments)

    /**
     * Checks the arguments before the runtime is reached, so a missing required key fails the call
     * without running anything.
     */
    suspend fun execute(toolName: String, arguments: JsonObject): Any {
        /**
         * Gives the content only for JSON strings, so a number, boolean, JsonNull or object gives
         * null. For example, "command": 5 gives null.
         */
        fun text(key: String): String? = (arguments[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        /**
         * A missing or blank value, such as "sessionId": " ", throws an IllegalArgumentException
         * whose message names the key.
         */
        fun required(key: String): String = requireNotNull(text(key)?.takeIf { it.isNotBlank() }) { "$key 不能为空" }
        /**
         * When executionMode is absent it defaults to "proot". Any other tool name throws an
         * IllegalArgumentException.
         */
        return when (toolName) {
            "terminal_execute" -> execute(
                TerminalExecuteArgs(
                    required("command"),
                    text("executionMode") ?: "proot",
                    text("prootDistro"),
                    text("workingDirectory"),
                    (arguments["timeoutSeconds"] as? JsonPrimitive)?.intOrNull,
                )
            )
            "terminal_session_start" -> startSession(TerminalSessionStartArgs(text("sessionName"), text("workingDirectory")))
            "terminal_session_exec" -> execSession(
                TerminalSessionExecArgs(required("sessionId"), required("command"), text("workingDirectory"))
            )
            "terminal_session_read" -> readSession(TerminalSessionReadArgs(required("sessionId")))
            "terminal_session_stop" -> stopSession(TerminalSessionReadArgs(required("sessionId")))
            else -> throw IllegalArgumentException("Unknown terminal tool: $toolName")
        }
    }

    /**
     * The typed overload, picked by the argument type, which sends on only the command, working
     * directory and timeout.
     */
    suspend fun execute(args: TerminalExecuteArgs): EmbeddedTerminalRuntime.SessionCommandResult =
        EmbeddedTerminalRuntime.execute(context, args.command, args.workingDirectory, args.timeoutSeconds)

    suspend fun startSession(args: TerminalSessionStartArgs): EmbeddedTerminalRuntime.SessionStartResult =
        EmbeddedTerminalRuntime.startSession(context, args.sessionName, args.workingDirectory)

    suspend fun execSession(args: TerminalSessionExecArgs): EmbeddedTerminalRuntime.SessionCommandResult =
        EmbeddedTerminalRuntime.execInSession(context, args.sessionId, args.command, args.workingDirectory)

    suspend fun readSession(args: TerminalSessionReadArgs): EmbeddedTerminalRuntime.SessionReadResult =
        EmbeddedTerminalRuntime.readSession(context, args.sessionId)

    /** The same arguments as a read: the session's id. True when there was such a session. */
    suspend fun stopSession(args: TerminalSessionReadArgs): Boolean =
        EmbeddedTerminalRuntime.stopSession(context, args.sessionId)
}
