package cn.com.cyvera.bot.voice

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Text to speech over an OpenAI-compatible chat-completions endpoint: the request asks the model for
 * audio of the text read as written (modalities text and audio, with a voice and format), and each
 * answer (a whole completion, or a stream chunk) carries base64 audio in its choices' message or delta.
 */
object SceneVoiceTtsProtocol {
    /** One place an answer carries audio. */
    data class AudioPayload(val base64Data: String?, val transcript: String?)

    fun buildRequest(model: String, text: String, voice: String, format: String, stream: Boolean): String {
        val body = JsonObject()
        body.addProperty("model", model)
        body.add("modalities", JsonArray().apply { add("text"); add("audio") })
        body.add("audio", JsonObject().apply { addProperty("voice", voice.ifBlank { DEFAULT_VOICE }); addProperty("format", format) })
        body.add("messages", JsonArray().apply {
            add(message("system", "Read the user's text aloud exactly as written. Do not add anything."))
            add(message("user", text))
        })
        body.addProperty("stream", stream)
        return body.toString()
    }

    private fun message(role: String, content: String) = JsonObject().apply { addProperty("role", role); addProperty("content", content) }

    /** The JSON object of an answer or event, or null when it is not one. */
    fun parseJson(text: String): JsonObject? = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()

    /** The audio parts of an answer, in order: each choice's delta.audio and message.audio, then a top-level audio. */
    fun extractAudioPayloadCandidates(json: JsonObject): List<AudioPayload> {
        val audios = mutableListOf<JsonObject>()
        json.getAsJsonArray("choices")?.forEach { choice ->
            val item = choice as? JsonObject ?: return@forEach
            listOf("delta", "message").forEach { part -> (item.get(part) as? JsonObject)?.get("audio")?.let { (it as? JsonObject)?.let(audios::add) } }
        }
        (json.get("audio") as? JsonObject)?.let(audios::add)
        return audios.map { AudioPayload(it.text("data"), it.text("transcript")) }
    }

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    const val DEFAULT_VOICE = "alloy"
}
