package cn.com.cyvera.baselib.util

import cn.com.cyvera.bot.agent.MmkvBrowserHostKeyValueStore
import com.tencent.mmkv.MMKV

/** The runtime log kept in MMKV; its callers lock on this object around each read or change. */
object RuntimeLogStore {
    /**
     * The lock keeps each load-then-encode cycle whole, so appends made at the same time in this
     * process don't overwrite each other.
     */
    @Synchronized
    fun append(entry: RuntimeLogEntry) {
        if (isSuppressedRuntimeLogNoise(entry)) {
            return
        }
        val mmkv = MMKV.defaultMMKV()
        RuntimeLogJournal(MmkvBrowserHostKeyValueStore(mmkv)).append(entry)
    }
}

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
