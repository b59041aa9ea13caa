package com.agentclientprotocol.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
enum class Role {
    @SerialName("assistant") ASSISTANT,
    @SerialName("user") USER,
}

@Serializable
data class Annotations(
    val audience: List<Role>? = null,
    val priority: Double? = null,
    val lastModified: String? = null,
    override val _meta: JsonElement? = null,
) : AcpWithMeta

/** A piece of a prompt or of a message: text, an image, audio, a link to a resource, or an embedded resource. */
@Serializable
@JsonClassDiscriminator("type")
sealed class ContentBlock : AcpWithMeta {
    abstract val annotations: Annotations?

    @Serializable
    @SerialName("text")
    data class Text(
        val text: String,
        override val annotations: Annotations? = null,
        override val _meta: JsonElement? = null,
    ) : ContentBlock()

    @Serializable
    @SerialName("image")
    data class Image(
        val data: String,
        val mimeType: String,
        val uri: String? = null,
        override val annotations: Annotations? = null,
        override val _meta: JsonElement? = null,
    ) : ContentBlock()

    @Serializable
    @SerialName("audio")
    data class Audio(
        val data: String,
        val mimeType: String,
        override val annotations: Annotations? = null,
        override val _meta: JsonElement? = null,
    ) : ContentBlock()

    @Serializable
    @SerialName("resource_link")
    data class ResourceLink(
        val name: String,
        val uri: String,
        val description: String? = null,
        val mimeType: String? = null,
        val size: Long? = null,
        val title: String? = null,
        override val annotations: Annotations? = null,
        override val _meta: JsonElement? = null,
    ) : ContentBlock()

    @Serializable
    @SerialName("resource")
    data class Resource(
        val resource: EmbeddedResourceResource,
        override val annotations: Annotations? = null,
        override val _meta: JsonElement? = null,
    ) : ContentBlock()
}

/** An embedded resource's contents: text or a base64 blob (told apart by which of the two it has). */
@Serializable(with = EmbeddedResourceResourceSerializer::class)
sealed class EmbeddedResourceResource : AcpWithMeta {
    @Serializable
    data class TextResourceContents(
        val text: String,
        val uri: String,
        val mimeType: String? = null,
        override val _meta: JsonElement? = null,
    ) : EmbeddedResourceResource()

    @Serializable
    data class BlobResourceContents(
        val blob: String,
        val uri: String,
        val mimeType: String? = null,
        override val _meta: JsonElement? = null,
    ) : EmbeddedResourceResource()
}

internal object EmbeddedResourceResourceSerializer :
    JsonContentPolymorphicSerializer<EmbeddedResourceResource>(EmbeddedResourceResource::class) {
    override fun selectDeserializer(element: JsonElement) =
        if ("blob" in element.jsonObject) EmbeddedResourceResource.BlobResourceContents.serializer()
        else EmbeddedResourceResource.TextResourceContents.serializer()
}
