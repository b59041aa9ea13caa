/*
 * Flattens a message payload into one string by recursion: strings pass through unchanged, lists
 * join their items' text, and maps yield their "text" entry or else their "content" entry. Null
 * and any other type give an empty string.
 */
package cn.com.cyvera.bot.agent

import com.google.gson.Gson

/**
 * Extracts plain text from a model message payload.
 */
object LegacyAssistantText {
    @JvmField
    val gson = Gson()

    @JvmStatic
    fun payloadText(payload: Any?): String =
        when (payload) {
            is String -> payload
            is List<*> -> {
                // Items are joined with no separator; items that are neither strings nor maps add
                // nothing, so [1, "a"] yields "a".
                payload.joinToString("") { item ->
                    when (item) {
                        is String -> item
                        is Map<*, *> -> {
                            val itemType =
                                item["type"]
                                    ?.toString()
                                    ?.trim()
                                    ?.lowercase()
                            // A "text" type is matched after trimming and lowercasing, so "
                            // Output_Text " counts; such a map with no "text" key recurses on null
                            // and gives "", without trying "content".
                            if (itemType == "text" || itemType == "output_text") {
                                payloadText(item["text"])
                            } else if (item.containsKey("text")) {
                                payloadText(item["text"])
                            } else {
                                payloadText(item["content"])
                            }
                        }
                        else -> ""
                    }
                }
            }
            is Map<*, *> -> {
                val type =
                    payload["type"]
                        ?.toString()
                        ?.trim()
                        ?.lowercase()
                if (type == "text" || type == "output_text") {
                    payloadText(payload["text"])
                } else if (payload.containsKey("text")) {
                    payloadText(payload["text"])
                } else {
                    // "content" may itself be nested, so {"content": [{"text": "a"}, "b"]} gives
                    // "ab".
                    payloadText(payload["content"])
                }
            }
            else -> ""
        }

}
