package com.agentclientprotocol.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

@Serializable
enum class ToolKind {
    @SerialName("read") READ,
    @SerialName("edit") EDIT,
    @SerialName("delete") DELETE,
    @SerialName("move") MOVE,
    @SerialName("search") SEARCH,
    @SerialName("execute") EXECUTE,
    @SerialName("think") THINK,
    @SerialName("fetch") FETCH,
    @SerialName("switch_mode") SWITCH_MODE,
    @SerialName("other") OTHER,
}

@Serializable
enum class ToolCallStatus {
    @SerialName("pending") PENDING,
    @SerialName("in_progress") IN_PROGRESS,
    @SerialName("completed") COMPLETED,
    @SerialName("failed") FAILED,
}

/** What a tool call produced: content, a file diff, or a terminal. */
@Serializable
@JsonClassDiscriminator("type")
sealed class ToolCallContent {
    @Serializable
    @SerialName("content")
    data class Content(val content: ContentBlock) : ToolCallContent()

    @Serializable
    @SerialName("diff")
    data class Diff(
        val path: String,
        val newText: String,
        val oldText: String? = null,
        val _meta: JsonElement? = null,
    ) : ToolCallContent()

    @Serializable
    @SerialName("terminal")
    data class Terminal(val terminalId: String, val _meta: JsonElement? = null) : ToolCallContent()
}

@Serializable
enum class PlanEntryPriority {
    @SerialName("high") HIGH,
    @SerialName("medium") MEDIUM,
    @SerialName("low") LOW,
}

@Serializable
enum class PlanEntryStatus {
    @SerialName("pending") PENDING,
    @SerialName("in_progress") IN_PROGRESS,
    @SerialName("completed") COMPLETED,
}

/** One step of an agent's plan. */
@Serializable
data class PlanEntry(
    val content: String,
    val priority: PlanEntryPriority,
    val status: PlanEntryStatus,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

/** A streamed update of a session, as the agent sends it in session/update. */
@Serializable
@JsonClassDiscriminator("sessionUpdate")
sealed class SessionUpdate {
    @Serializable
    @SerialName("user_message_chunk")
    data class UserMessageChunk(val content: ContentBlock, val _meta: JsonElement? = null) : SessionUpdate()

    @Serializable
    @SerialName("agent_message_chunk")
    data class AgentMessageChunk(val content: ContentBlock, val _meta: JsonElement? = null) : SessionUpdate()

    @Serializable
    @SerialName("agent_thought_chunk")
    data class AgentThoughtChunk(val content: ContentBlock, val _meta: JsonElement? = null) : SessionUpdate()

    @Serializable
    @SerialName("tool_call")
    data class ToolCall(
        val toolCallId: String,
        val title: String,
        val kind: ToolKind? = null,
        val status: ToolCallStatus? = null,
        val content: List<ToolCallContent> = emptyList(),
        val rawInput: JsonElement? = null,
        val rawOutput: JsonElement? = null,
        val _meta: JsonElement? = null,
    ) : SessionUpdate()

    @Serializable
    @SerialName("tool_call_update")
    data class ToolCallUpdate(
        val toolCallId: String,
        val title: String? = null,
        val kind: ToolKind? = null,
        val status: ToolCallStatus? = null,
        val content: List<ToolCallContent>? = null,
        val rawInput: JsonElement? = null,
        val rawOutput: JsonElement? = null,
        val _meta: JsonElement? = null,
    ) : SessionUpdate()

    @Serializable
    @SerialName("plan")
    data class PlanUpdate(val entries: List<PlanEntry>, val _meta: JsonElement? = null) : SessionUpdate()

    @Serializable
    @SerialName("plan_update")
    data class PlanUpdateV2(val plan: PlanVariant, val _meta: JsonElement? = null) : SessionUpdate()

    @Serializable
    @SerialName("plan_removed")
    data class PlanRemoved(val id: String, val _meta: JsonElement? = null) : SessionUpdate()

    @Serializable
    @SerialName("available_commands_update")
    data class AvailableCommandsUpdate(val availableCommands: List<AvailableCommand>, val _meta: JsonElement? = null) : SessionUpdate()
}

/** A command the agent offers its client in an available_commands_update. */
@Serializable
data class AvailableCommand(val name: String = "", val description: String = "", val _meta: JsonElement? = null)
