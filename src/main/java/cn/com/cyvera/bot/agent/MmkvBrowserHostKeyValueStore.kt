package cn.com.cyvera.bot.agent

import com.tencent.mmkv.MMKV

/** A key-value store kept in an MMKV instance. */
class MmkvBrowserHostKeyValueStore(@JvmField val mmkv: MMKV)
