/*
 * Copies a JSON object from a Gson JsonReader into a kotlinx JsonObject while capping field count,
 * key length, string length, nesting depth and total size. One Ref.IntRef carries the remaining
 * size budget through every recursive call. A string field named rawResultJson or previewJson that
 * starts with "{" is parsed again as a nested object under the same budget.
 */
package cn.com.cyvera.bot.agent

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Reads a bounded copy of a JSON object, spending the shared size budget held in ref.
private fun toolOutputMetadataReadObject(ref: Ref.IntRef, reader: JsonReader, depth: Int): JsonObject {
    val values = linkedMapOf<String, JsonElement>()
    reader.beginObject()
    var fields = 0
    while (reader.hasNext()) {
        val key = reader.nextName()
        fields += 1
        // The 65th and later fields, keys longer than 64 chars, and keys the budget cannot cover
        // are skipped, but their values are still consumed so the reader stays aligned.
        if (fields > 64 || key.length > 64 || ref.element < key.length + 16) {
            reader.skipValue()
            continue
        }
        val before = ref.element
        val value = when (reader.peek()) {
            // Nested objects at depth 3 or deeper are skipped entirely.
            JsonToken.BEGIN_OBJECT -> if (depth < 3) toolOutputMetadataReadObject(ref, reader, depth + 1) else {
                reader.skipValue()
                null
            }
            JsonToken.STRING -> {
                val text = reader.nextString()
                if (key in setOf("rawResultJson", "previewJson") && depth < 3 && text.startsWith("{")) {
                    runCatching { StringReader(text).use { JsonReader(it).use { nested -> toolOutputMetadataReadObject(ref, nested, depth + 1) } } }
                        .getOrNull()
                } else text.takeIf { it.length <= 512 }?.let(::JsonPrimitive)
            }
            JsonToken.NUMBER -> reader.nextString().takeIf { it.length <= 64 }
                ?.let(Json.Default::parseToJsonElement)
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> {
                reader.nextNull()
                JsonNull
            }
            else -> {
                reader.skipValue()
                null
            }
        }
        // A nested read spends budget as it goes; restore it so the whole field is charged once below.
        ref.element = before
        // Fields that produce no value or an empty object are dropped, while a JSON null keeps its
        // key as JsonNull.
        if (value == null || (value is JsonObject && value.isEmpty())) continue
        // Charge is the quoted key, plus the serialized value, plus 2. For example, key "id" with
        // value 7 costs 4 + 1 + 2 = 7.
        val estimate = JsonPrimitive(key).toString().length + value.toString().length + 2
        if (estimate > ref.element) continue
        values[key] = value
        ref.element -= estimate
    }
    reader.endObject()
    return JsonObject(values)
}
