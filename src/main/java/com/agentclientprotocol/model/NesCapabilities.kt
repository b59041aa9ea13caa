package com.agentclientprotocol.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * NES capabilities.
 *
 * @property events The events the agent wishes to receive.
 * @property context Context the agent wants attached to NES requests.
 */
@Serializable
public data class NesCapabilities(
    public val events: NesEventCapabilities? = null,

    public val context: NesContextCapabilities? = null,

    @SerialName("_meta")
    public override val _meta: JsonElement? = null,
) : AcpWithMeta
