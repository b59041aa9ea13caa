package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A message that may carry implementation-specific data in _meta. */
interface AcpWithMeta {
    val _meta: JsonElement?
}

interface AcpRequest : AcpWithMeta

interface AcpResponse : AcpWithMeta

interface AcpWithSessionId {
    val sessionId: SessionId
}

/** What an agent answers when it creates or loads a session. */
interface AcpCreatedSessionResponse : AcpWithMeta {
    val modes: SessionModeState?
    val models: SessionModelState?
    val configOptions: List<SessionConfigOption>?
}

@Serializable
@JvmInline
value class SessionId(val value: String) {
    override fun toString(): String = value
}

@Serializable
data class SessionModeState(
    val currentModeId: String,
    val availableModes: List<SessionMode>,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

@Serializable
data class SessionMode(
    val id: String,
    val name: String,
    val description: String? = null,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

@Serializable
data class SessionModelState(
    val currentModelId: String,
    val availableModels: List<ModelInfo>,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

@Serializable
data class ModelInfo(
    val modelId: String,
    val name: String,
    val description: String? = null,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

@Serializable
data class ProviderInfo(
    val id: String,
    val name: String? = null,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

@Serializable
data class NesPosition(val line: Int, val character: Int)

@Serializable
data class NesEventCapabilities(
    val didOpen: NesDocumentDidOpenCapabilities? = null,
    val didClose: NesDocumentDidCloseCapabilities? = null,
    val didSave: NesDocumentDidSaveCapabilities? = null,
    val didFocus: NesDocumentDidFocusCapabilities? = null,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

@Serializable
data class NesContextCapabilities(
    val openFiles: NesOpenFilesCapabilities? = null,
    override val _meta: JsonElement? = null,
) : AcpWithMeta
