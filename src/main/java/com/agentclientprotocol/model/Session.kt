package com.agentclientprotocol.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class InitializeRequest(
    val protocolVersion: Int = 1,
    val clientCapabilities: JsonElement? = null,
    override val _meta: JsonElement? = null,
) : AcpRequest

@Serializable
data class InitializeResponse(
    val protocolVersion: Int = 1,
    val agentCapabilities: JsonElement? = null,
    val authMethods: List<JsonElement> = emptyList(),
    override val _meta: JsonElement? = null,
) : AcpResponse

@Serializable
data class NewSessionRequest(
    val cwd: String,
    val mcpServers: List<JsonElement> = emptyList(),
    override val _meta: JsonElement? = null,
) : AcpRequest

@Serializable
data class NewSessionResponse(
    val sessionId: SessionId,
    override val modes: SessionModeState? = null,
    override val models: SessionModelState? = null,
    override val configOptions: List<SessionConfigOption>? = null,
    override val _meta: JsonElement? = null,
) : AcpCreatedSessionResponse, AcpResponse

@Serializable
data class PromptRequest(
    override val sessionId: SessionId,
    val prompt: List<ContentBlock>,
    override val _meta: JsonElement? = null,
) : AcpRequest, AcpWithSessionId

@Serializable
enum class StopReason {
    @SerialName("end_turn") END_TURN,
    @SerialName("max_tokens") MAX_TOKENS,
    @SerialName("max_turn_requests") MAX_TURN_REQUESTS,
    @SerialName("refusal") REFUSAL,
    @SerialName("cancelled") CANCELLED,
}

/** The tokens a turn used. */
@Serializable
data class Usage(
    val inputTokens: Long,
    val outputTokens: Long,
    val totalTokens: Long,
    val cachedReadTokens: Long? = null,
    val cachedWriteTokens: Long? = null,
)

@Serializable
data class PromptResponse(
    val stopReason: StopReason,
    val usage: Usage? = null,
    override val _meta: JsonElement? = null,
) : AcpResponse

/** session/update: one update of a session. */
@Serializable
data class SessionNotification(
    override val sessionId: SessionId,
    val update: SessionUpdate,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId

/** session/cancel: stop the session's running prompt. */
@Serializable
data class CancelNotification(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId
