package cn.com.cyvera.baselib.util

// Matches the plain "setChannel" error logged by AssistsCoreManager without a stack trace.
fun isSuppressedRuntimeLogNoise(entry: RuntimeLogEntry): Boolean {
    if (entry.isCrash) return false
    if (!entry.stackTrace.isNullOrBlank()) return false
    if (!entry.level.equals("ERROR", ignoreCase = true)) return false
    if (entry.tag != "[AssistsCoreManager]") return false
    // The cap applies before trimming, so padded messages over 128 characters never match.
    if (entry.message.length > 128) return false
    return entry.message.trim() == "setChannel"
}
