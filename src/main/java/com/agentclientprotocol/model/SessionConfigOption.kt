package com.agentclientprotocol.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray

@Serializable
@JvmInline
value class SessionConfigId(val value: String)

@Serializable
@JvmInline
value class SessionConfigCategory(val value: String)

/** A session setting the agent offers: a choice among values, or an on/off switch. */
@Serializable
@JsonClassDiscriminator("type")
sealed class SessionConfigOption : AcpWithMeta {
    abstract val id: SessionConfigId
    abstract val name: String
    abstract val description: String?
    abstract val category: SessionConfigCategory?

    @Serializable
    @SerialName("select")
    data class Select(
        override val id: SessionConfigId,
        override val name: String,
        override val description: String? = null,
        override val category: SessionConfigCategory? = null,
        val currentValue: String? = null,
        val options: SessionConfigSelectOptions = SessionConfigSelectOptions.Flat(emptyList()),
        override val _meta: JsonElement? = null,
    ) : SessionConfigOption()

    @Serializable
    @SerialName("boolean")
    data class BooleanOption(
        override val id: SessionConfigId,
        override val name: String,
        override val description: String? = null,
        override val category: SessionConfigCategory? = null,
        val currentValue: Boolean = false,
        override val _meta: JsonElement? = null,
    ) : SessionConfigOption()
}

@Serializable
data class SessionConfigSelectOption(val value: String, val name: String, val description: String? = null)

@Serializable
data class SessionConfigSelectGroup(val group: String, val name: String, val options: List<SessionConfigSelectOption>)

/** A select's values: a plain list, or groups of values (on the wire: groups carry an "options" list). */
@Serializable(with = SessionConfigSelectOptionsSerializer::class)
sealed class SessionConfigSelectOptions {
    data class Flat(val options: List<SessionConfigSelectOption>) : SessionConfigSelectOptions()

    data class Grouped(val groups: List<SessionConfigSelectGroup>) : SessionConfigSelectOptions()
}

internal object SessionConfigSelectOptionsSerializer : KSerializer<SessionConfigSelectOptions> {
    override val descriptor: SerialDescriptor = JsonArray.serializer().descriptor

    override fun serialize(encoder: Encoder, value: SessionConfigSelectOptions) {
        val json = encoder as JsonEncoder
        json.encodeJsonElement(
            when (value) {
                is SessionConfigSelectOptions.Flat -> json.json.encodeToJsonElement(value.options)
                is SessionConfigSelectOptions.Grouped -> json.json.encodeToJsonElement(value.groups)
            }
        )
    }

    override fun deserialize(decoder: Decoder): SessionConfigSelectOptions {
        val json = decoder as JsonDecoder
        val items = json.decodeJsonElement().jsonArray
        return if (items.any { (it as? JsonObject)?.containsKey("options") == true }) {
            SessionConfigSelectOptions.Grouped(json.json.decodeFromJsonElement<List<SessionConfigSelectGroup>>(items))
        } else {
            SessionConfigSelectOptions.Flat(json.json.decodeFromJsonElement<List<SessionConfigSelectOption>>(items))
        }
    }
}
