package cn.com.cyvera.baselib.llm.chatgpt

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Reads the sign-in server's JSON members and stored registrations. */
internal object ChatGptJson {
    /** A string member; a missing one, or one of another type, gives null. */
    @JvmStatic
    fun string(obj: JsonObject, name: String): String? =
        (obj.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.asString

    /**
     * A token member: absent or null gives null; anything else must be a non-blank string of at
     * most 65536 characters without whitespace, as stored registrations require.
     */
    @JvmStatic
    fun token(obj: JsonObject, name: String): String? {
        val value = obj.get(name)
        if (value == null || value is JsonNull) return null
        val token = string(obj, name)
        require(token != null && token.isNotBlank() && token.length <= 64 * 1024 && token.none(Char::isWhitespace))
        return token
    }
}
