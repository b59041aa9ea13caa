package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response from loading an existing session.
 */
@Serializable
public data class LoadSessionResponse(
    /**
     * Initial mode state if supported by the Agent
     */
    override val modes: SessionModeState? = null,

    /**
     * Initial model state if supported by the Agent
     */
    override val models: SessionModelState? = null,

    /**
     * Initial session configuration options if supported by the Agent.
     */
    override val configOptions: List<SessionConfigOption>? = null,

    override val _meta: JsonElement? = null,
) : AcpCreatedSessionResponse, AcpResponse
