/*
 * Parses one JSON object from a character stream by hand and keeps only bounded parts of it. Text
 * fields become strings that are cut to a fixed size, identity fields are kept whole, a few named
 * nested objects are parsed recursively, and any other value is skipped as raw JSON, then reparsed
 * only if it fits. The counters `scanned`, `retained` and `identityBytes` are shared by all
 * recursive `readObject` calls on the same instance, so the size budgets cover the whole document.
 * Malformed input throws `IllegalStateException`, and oversized identity data throws
 * `HistoryDisplayMetadataTooLarge`.
 */
package cn.com.cyvera.bot.agent

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PushbackReader
import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.ensureActive

@Suppress("LongMethod")
class HistoryMessageJsonReader(
    reader: InputStreamReader,
    val context: CoroutineContext
) {
    /**
     * The pushback size of 1 is enough because `readObject` never unreads more than one character
     * before reading again.
     */
    val reader = PushbackReader(BufferedReader(reader, JSON_BUFFER_SIZE), 1)
    var scanned = 0
    /**
     * Counts the estimated bytes of identity fields, limited to MAX_HISTORY_IDENTITY_BYTES.
     */
    var identityBytes = 0
    /**
     * Counts the estimated bytes of all kept non-identity fields, limited to
     * MAX_HISTORY_RETAINED_METADATA.
     */
    var retained = 0

    /**
     * Checks for coroutine cancellation once every 8192 characters, so a very large stream can be
     * cancelled without paying for a check on every read.
     */
    fun nextChar(): Int {
        scanned++
        if (scanned % JSON_BUFFER_SIZE == 0) context.ensureActive()
        return reader.read()
    }

    fun nextNonWhitespace(): Int {
        var value = nextChar()
        while (value >= 0 && value.toChar().isWhitespace()) value = nextChar()
        return value
    }

    /**
     * Expects `{` as the next non-whitespace character and returns the fields it kept, or throws
     * on a syntax error.
     */
    fun readObject(parentKey: String, depth: Int): JsonObject? {
        if (nextNonWhitespace() != '{'.code) return reportError("History message must be an object").let { null }
        val result = JsonObject()
        var token = nextNonWhitespace()
        while (token != '}'.code) {
            if (token != '"'.code) return reportError("Invalid history JSON key").let { null }
            // A key longer than the limit comes back as null and its value is skipped.
            val key = readString(MAX_HISTORY_KEY_LENGTH, false)
            if (nextNonWhitespace() != ':'.code) return reportError("Invalid history JSON field").let { null }
            val first = nextNonWhitespace().also { if (it < 0) return reportError("Incomplete history JSON").let { null } }
            // Pushes the peeked character back so each branch below sees the value from its first
            // character.
            reader.unread(first)
            val identity = key in IDENTITY_FIELDS
            // Identity fields get the full string size, while others get what is left of the
            // shared budget, capped at 8192. For example, with retained = 60000 the budget is
            // min(5536, 8192) = 5536, and once retained passes 65536 it is 0.
            val budget = if (identity) MAX_HISTORY_STRING else (MAX_HISTORY_RETAINED_METADATA - retained)
                .coerceAtLeast(0).coerceAtMost(MAX_HISTORY_STRING)
            // Nested objects that are read field by field instead of being kept as raw JSON.
            val childKey = when {
                first != '{'.code -> null
                parentKey.isEmpty() && key == "content" -> "content"
                parentKey == "content" && key == "cardData" -> "cardData"
                // The depth limit stops a nested chain of `streamMeta` objects after three levels.
                key == "streamMeta" && depth < 3 -> "streamMeta"
                else -> null
            }
            val value = if (childKey != null && first == '{'.code) {
                readObject(childKey, depth + 1)
            } else if (key in TEXT_FIELDS && first == '"'.code) {
                // Consumes the opening quote, because `readString` expects to start inside the
                // string.
                nextChar()
                readString(budget, true)?.let(::JsonPrimitive)
            } else {
                // Skip over a raw JSON value, keeping at most `limit` characters of it.
                val limit = if (key == null) 0 else budget
                val prefix = StringBuilder(limit.coerceAtMost(1024))
                var depth = 0
                var truncated = false
                var cutToken = -1
                var inString = false
                var escaped = false
                while (true) {
                    val current = nextChar()
                    if (current < 0) {
                        return reportError("Incomplete history JSON").let { null }
                    }
                    val char = current.toChar()
                    // A top-level comma or closing brace ends the value; it is pushed back later
                    // so the separator check below can read it.
                    if (!inString && depth == 0 && (char == ',' || char == '}')) {
                        cutToken = current
                        break
                    }
                    // Characters past `limit` are still scanned but not stored. With a null key
                    // the limit is 0, so any such value is marked truncated and dropped.
                    if (prefix.length < limit) prefix.append(char) else truncated = true
                    if (inString) {
                        if (escaped) {
                            escaped = false
                        } else {
                            when (char) {
                                '\\' -> escaped = true
                                '"' -> inString = false
                            }
                        }
                        continue
                    }
                    when (char) {
                        '"' -> inString = true
                        '{', '[' -> if (++depth > MAX_HISTORY_JSON_DEPTH) truncated = true
                        '}', ']' -> if (--depth < 0) {
                            return reportError("Invalid history JSON").let { null }
                        }
                    }
                }
                // Gives the ending `,` or `}` back to the stream.
                reader.unread(cutToken)
                val raw = prefix.toString()
                // A truncated prefix could be cut mid-token, so it is discarded instead of parsed.
                if (!truncated) JsonParser.parseString(raw) else null
            }
            if (identity && value == null) throw HistoryDisplayMetadataTooLarge()
            if (key != null && value != null) {
                // The key is counted as its quoted JSON text plus 16 bytes of overhead. For
                // `"text"` that is 6 + 16 bytes before the value. Recursed objects add no value
                // bytes, because their own fields were already counted in `retained`.
                val fieldBytes = JsonPrimitive(key).toString().toByteArray(Charsets.UTF_8).size + 16 +
                    if (childKey != null) 0 else value.toString().toByteArray(Charsets.UTF_8).size
                if (identity) {
                    identityBytes += fieldBytes
                    if (identityBytes > MAX_HISTORY_IDENTITY_BYTES) {
                        throw HistoryDisplayMetadataTooLarge()
                    }
                    result.add(key, value)
                } else if (childKey != null || retained + fieldBytes <= MAX_HISTORY_RETAINED_METADATA) {
                    // Recursed child objects are always kept, even when that pushes `retained`
                    // past its limit.
                    retained += fieldBytes
                    result.add(key, value)
                }
            }
            token = nextNonWhitespace()
            if (token != ','.code && token != '}'.code) return reportError("Invalid history JSON separator").let { null }
            if (token == ','.code) {
                token = nextNonWhitespace()
                // A comma must be followed by another key, not by `}`.
                if (token == '}'.code) return reportError("Invalid history JSON trailing comma").let { null }
            }
        }
        return result
    }

    /**
     * Called after the opening quote has been read. It returns the decoded string, or null when it
     * is too long and either `clean` is false or `limit` is below 11.
     */
    fun readString(limit: Int, clean: Boolean): String? {
        val builder = StringBuilder(limit.coerceAtMost(1024))
        var truncated = false
        while (true) {
            val code = nextChar()
            if (code < 0) {
                reportError("Incomplete history JSON string")
                return null
            }
            val char = when (code.toChar()) {
                '"' -> return if (truncated && clean && limit >= 11) {
                    // The suffix is 11 characters long, so for limit 8192 a 10000-character string
                    // becomes 8181 sanitized characters plus the suffix, 8192 in total.
                    AgentTextSanitizer.sanitizeUtf16(builder.substring(0, limit - 11)) + "\n…（完整内容见附件）"
                } else if (truncated) null else builder.toString()
                '\\' -> when (val escape = nextChar()) {
                    'b'.code -> '\b'
                    'f'.code -> '\u000c'
                    'n'.code -> '\n'
                    'r'.code -> '\r'
                    't'.code -> '\t'
                    'u'.code -> {
                        var value = 0
                        repeat(4) {
                            value = (value shl 4) or (nextChar().takeIf { cp -> cp >= 0 }?.toChar()
                                ?.digitToIntOrNull(16) ?: run {
                                reportError("Invalid history JSON escape")
                                return null
                            })
                        }
                        value.toChar()
                    }
                    '"'.code, '\\'.code, '/'.code -> escape.toChar()
                    else -> {
                        reportError("Invalid history JSON escape")
                        return null
                    }
                }
                else -> {
                    // JSON forbids raw control characters inside strings.
                    if (code < 0x20) {
                        reportError("Invalid history JSON string")
                        return null
                    }
                    code.toChar()
                }
            }
            // Once the limit is reached, the rest of the string is still read to find its closing
            // quote.
            if (builder.length < limit) builder.append(char) else truncated = true
        }
    }

    /**
     * `error` throws `IllegalStateException`, so the calls that follow this with `return null`
     * never get there.
     */
    private fun reportError(message: String): Nothing = error(message)

    companion object {
        // Keys read as cut strings rather than raw JSON when their value starts with a quote.
        @JvmField
        val TEXT_FIELDS = setOf("text", "thinkingContent", "reasoning_content", "reasoningContent", "summary")

        // Fields that must be kept whole; a missing value or too many total bytes throws instead
        // of dropping them.
        @JvmField
        val IDENTITY_FIELDS = setOf(
            "id", "dbId", "type", "user", "agentId", "toolCallId", "sessionId", "turnId", "taskId", "taskID",
            "cardId", "entryId", "parentTaskId", "kind", "seq", "entrySeq", "roundIndex", "status", "stage",
            "isLoading", "isError", "isSummarizing", "interruptedTurn", "createAt", "startTime", "endTime"
        )

        private const val JSON_BUFFER_SIZE = 8192
        private const val MAX_HISTORY_KEY_LENGTH = 256
        private const val MAX_HISTORY_STRING = 8192
        private const val MAX_HISTORY_RETAINED_METADATA = 65536
        private const val MAX_HISTORY_IDENTITY_BYTES = 32768
        private const val MAX_HISTORY_JSON_DEPTH = 32
    }
}
