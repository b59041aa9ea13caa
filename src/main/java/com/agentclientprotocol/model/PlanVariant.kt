package com.agentclientprotocol.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

/**
 * A plan representation, serialized polymorphically with a `type` discriminator.
 */
@Serializable
@JsonClassDiscriminator("type")
public sealed class PlanVariant {
    /** File-based variant: the plan is referenced by [uri]. */
    @Serializable
    @SerialName("file")
    public data class File(
        val id: String,
        val uri: String,
        override val _meta: JsonElement? = null
    ) : PlanVariant(), AcpWithMeta

    /** Items variant: the plan is given as a list of entries. */
    @Serializable
    @SerialName("items")
    public data class Items(
        val id: String,
        val entries: List<JsonElement>,
        override val _meta: JsonElement? = null
    ) : PlanVariant(), AcpWithMeta

    /** Markdown variant: the plan is given as markdown [content]. */
    @Serializable
    @SerialName("markdown")
    public data class Markdown(
        val id: String,
        val content: String,
        override val _meta: JsonElement? = null
    ) : PlanVariant(), AcpWithMeta
}
