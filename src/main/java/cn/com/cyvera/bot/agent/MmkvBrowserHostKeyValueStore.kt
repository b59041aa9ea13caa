package cn.com.cyvera.bot.agent

import com.tencent.mmkv.MMKV

/** A key-value store kept in an MMKV instance. */
class MmkvBrowserHostKeyValueStore(@JvmField val mmkv: MMKV) {
    fun getString(key: String): String? = mmkv.decodeString(key)

    fun putString(key: String, value: String) {
        mmkv.encode(key, value)
    }
}
