package cn.com.cyvera.baselib.util;

import cn.com.cyvera.bot.agent.MmkvBrowserHostKeyValueStore;

import com.tencent.mmkv.MMKV;

public final class RuntimeLogStore {
    public static final RuntimeLogStore INSTANCE = new RuntimeLogStore();

    /**
     * The lock keeps each load-then-encode cycle whole, so appends made at the same time in this
     * process don't overwrite each other.
     */
    public final synchronized void append(RuntimeLogEntry entry) {
        if (RuntimeLogStoreKt.isSuppressedRuntimeLogNoise(entry)) {
            return;
        }
        MMKV mmkv = MMKV.defaultMMKV();
        new RuntimeLogJournal(new MmkvBrowserHostKeyValueStore(mmkv)).append(entry);
    }
}
