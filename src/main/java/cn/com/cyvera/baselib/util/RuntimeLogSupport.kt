/*
 * Limits runtime log text to byte budgets measured as UTF-8 after JSON escaping. Text is cut only
 * at character boundaries, lone surrogates become U+FFFD, and an omission notice is appended when
 * text is cut. bounded applies this to each field, while appendBoundedStackTrace fills a shared
 * builder up to 8192 characters and records dropped text in a BooleanRef.
 */
package cn.com.cyvera.baselib.util

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

private const val OMISSION_NOTICE = "\n[\u5185\u5bb9\u8fc7\u957f\uff0c\u5df2\u7701\u7565]"

fun RuntimeLogEntry.bounded(): RuntimeLogEntry {
    val boundedId = boundedRuntimeLogText(
        value = id,
        maxBytes = 128
    )
    val boundedLevel = boundedRuntimeLogText(
        value = level,
        maxBytes = 64
    )
    val boundedTag = boundedRuntimeLogText(
        value = tag,
        maxBytes = 256
    )
    val boundedMessage = boundedRuntimeLogText(
        value = message,
        maxBytes = 4096
    )
    val boundedStackTrace = stackTrace?.let {
        boundedRuntimeLogText(
            value = it,
            maxBytes = 8192
        )
    }
    // The identity checks work because boundedRuntimeLogText returns the same string object when
    // nothing changes, so unchanged entries are not copied.
    return if (
        boundedId === id &&
        boundedLevel === level &&
        boundedTag === tag &&
        boundedMessage === message &&
        boundedStackTrace === stackTrace
    ) {
        this
    } else {
        copy(
            id = boundedId,
            level = boundedLevel,
            tag = boundedTag,
            message = boundedMessage,
            stackTrace = boundedStackTrace
        )
    }
}

// Appends as much of the text as still fits into the 8192-character stack trace budget.
internal fun appendBoundedStackTrace(builder: StringBuilder, truncated: Ref.BooleanRef, text: String) {
    // remaining goes negative once the builder is past 8192; at length 8000, a 300-character text
    // appends 192 characters and sets the flag.
    val remaining = 8192 - builder.length
    if (text.length > remaining) {
        truncated.element = true
    }
    if (remaining > 0) {
        builder.append(text, 0, minOf(text.length, remaining))
    }
}

fun boundedRuntimeLogText(value: String, maxBytes: Int): String {
    require(maxBytes >= 64) { "Runtime log text budget must leave space for the omission notice" }
    var hasLoneSurrogate = false

    // Returns the index up to which the text fits into the budget, counting bytes
    // as the UTF-8 size after JSON escaping.
    fun endWithin(budget: Int): Int {
        var index = 0
        var bytes = 0
        while (index < value.length) {
            val ch = value[index]
            val isPair = ch.isHighSurrogate() &&
                index + 1 < value.length &&
                value[index + 1].isLowSurrogate()
            if (ch.isSurrogate() && !isPair) {
                hasLoneSurrogate = true
            }
            val size = when {
                isPair -> 4
                ch == '"' || ch == '\\' -> 2
                ch < ' ' || ch == '\u2028' || ch == '\u2029' -> 6
                ch < '\u0080' -> 1
                ch < '\u0800' -> 2
                else -> 3
            }
            bytes += size
            // The overflowing character is not counted, so index stops before it and a surrogate
            // pair is never split.
            if (bytes > budget) {
                break
            }
            index += if (isPair) 2 else 1
        }
        return index
    }

    var end = endWithin(maxBytes)
    val truncated = end < value.length
    // Text that fits and has no lone surrogate is returned as the same object.
    if (!truncated && !hasLoneSurrogate) {
        return value
    }
    if (truncated) {
        // Rescans with a budget reduced by the notice's UTF-8 size and one byte, so the kept
        // prefix plus the notice still fit maxBytes.
        end = endWithin(maxBytes - OMISSION_NOTICE.toByteArray(Charsets.UTF_8).size - 1)
    }
    val builder = StringBuilder((if (truncated) OMISSION_NOTICE.length else 0) + end)
    var index = 0
    while (index < end) {
        val ch = value[index]
        // Checking against end keeps the pair test within the kept prefix.
        if (ch.isHighSurrogate() && index + 1 < end && value[index + 1].isLowSurrogate()) {
            builder.append(ch)
            builder.append(value[index + 1])
            index += 2
            continue
        }
        // Lone surrogates are replaced so the output stays valid UTF-16.
        if (ch.isSurrogate()) {
            builder.append('\ufffd')
        } else {
            builder.append(ch)
        }
        index++
    }
    if (truncated) {
        builder.append(OMISSION_NOTICE)
    }
    return builder.toString()
}
