package cn.com.cyvera.baselib.util;

import cn.com.cyvera.bot.agent.MmkvBrowserHostKeyValueStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.tencent.mmkv.MMKV;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class RuntimeLogJournal {
    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    public final MmkvBrowserHostKeyValueStore storage;

    public RuntimeLogJournal(MmkvBrowserHostKeyValueStore storage) {
        this.storage = storage;
    }

    /**
     * Serializes entries into a JSON array, stopping at the count limit or when either the JSON
     * payload or its estimated MMKV encoded size would exceed 256 KiB.
     */
    public static RuntimeLogJournal$Snapshot snapshot(Sequence sequence, int limit) {
        ArrayList accepted = new ArrayList();
        StringBuilder payload = new StringBuilder("[");
        // opening and closing brackets
        int payloadBytes = 2;
        int encodedBytes = 3;
        for (Iterator iterator = sequence.iterator(); iterator.hasNext();) {
            RuntimeLogEntry entry = (RuntimeLogEntry) iterator.next();
            if (accepted.size() >= limit) {
                break;
            }
            if (RuntimeLogStoreKt.isSuppressedRuntimeLogNoise(entry)) {
                continue;
            }
            RuntimeLogEntry bounded = RuntimeLogSupportKt.bounded(entry);
            String json = gson.toJson(bounded);
            int jsonBytes = 0;
            for (int index = 0; index < json.length(); index++) {
                char c = json.charAt(index);
                if (c >= '\u0001' && c < '\u0080') {
                    jsonBytes += 1;
                } else if (c <= '\u07ff') {
                    jsonBytes += 2;
                } else {
                    jsonBytes += 3;
                }
            }
            int entryJsonBytes = jsonBytes + (!accepted.isEmpty() ? 1 : 0);
            int fieldsBytes = 0;
            for (Map.Entry<String, Object> field : bounded.toMap().entrySet()) {
                String key = field.getKey();
                Object value = field.getValue();
                int keyLength = key.getBytes(Charsets.UTF_8).length;
                int keyBytes = (keyLength < 254 ? 1 : keyLength <= 65535 ? 3 : 5) + 1 + keyLength;
                int valueBytes;
                if (value instanceof String) {
                    int valueLength = ((String) value).getBytes(Charsets.UTF_8).length;
                    valueBytes = (valueLength < 254 ? 1 : valueLength <= 65535 ? 3 : 5) + 1 + valueLength;
                } else if (value instanceof Long) {
                    valueBytes = 9;
                } else if (value == null || value instanceof Boolean) {
                    valueBytes = 1;
                } else {
                    throw new IllegalStateException("Unsupported runtime log channel value");
                }
                fieldsBytes += keyBytes + valueBytes;
            }
            payloadBytes += entryJsonBytes;
            if (payloadBytes > 262144) {
                break;
            }
            encodedBytes += 2 + fieldsBytes;
            if (encodedBytes > 262144) {
                break;
            }
            if (!accepted.isEmpty()) {
                payload.append(',');
            }
            payload.append(json);
            accepted.add(bounded);
        }
        return new RuntimeLogJournal$Snapshot(payload.append(']').toString(), accepted);
    }

    public static RuntimeLogJournal$Loaded unavailable(boolean legacy, boolean tooLarge) {
        String reason = tooLarge ? "体积过大" : "格式异常";
        String subject = legacy ? "旧运行日志" : "运行日志";
        return new RuntimeLogJournal$Loaded(CollectionsKt.listOf(new RuntimeLogEntry("runtime-log-unavailable",
                System.currentTimeMillis(), "WARN", "RuntimeLogStore",
                subject + reason + "，已跳过加载。原始数据仍保留，清空运行日志时会一并删除。",
                null, false)), false, legacy, 2);
    }

    public final void append(RuntimeLogEntry entry) {
        MMKV mmkv = this.storage.mmkv;
        if (RuntimeLogStoreKt.isSuppressedRuntimeLogNoise(entry)) {
            return;
        }
        RuntimeLogJournal$Loaded loaded = load();
        if (!loaded.writable) {
            throw new IllegalStateException("Runtime logs could not be read safely; retained for explicit clearing");
        }
        Sequence<RuntimeLogEntry> older = SequencesKt.filter(CollectionsKt.asSequence((List<RuntimeLogEntry>) loaded.entries), kept -> !kept.getId().equals(entry.getId()));
        Sequence<Sequence<RuntimeLogEntry>> parts = SequencesKt.sequenceOf(SequencesKt.sequenceOf(entry), older);
        RuntimeLogJournal$Snapshot snapshot = snapshot(SequencesKt.flatten(parts), 200);
        if (mmkv.encode("runtime_logs_v2", snapshot.json)) {
            if (loaded.canRemoveLegacy) {
                mmkv.removeValueForKey("runtime_logs_v1");
                return;
            }
            return;
        }
        throw new IllegalStateException("Could not persist runtime logs");
    }

    public final RuntimeLogJournal$Loaded load() {
        MMKV mmkv = this.storage.mmkv;
        boolean hasCurrent = mmkv.containsKey("runtime_logs_v2");
        boolean legacy = !hasCurrent;
        String key = hasCurrent ? "runtime_logs_v2" : "runtime_logs_v1";
        if (!mmkv.containsKey(key)) {
            return new RuntimeLogJournal$Loaded(EmptyList.INSTANCE, false, false, 6);
        }
        int maxSize = legacy ? 524288 : 262144;
        int actualSize = mmkv.getValueActualSize(key);
        if (actualSize < 0 || actualSize > maxSize) {
            return unavailable(legacy, true);
        }
        try {
            String raw = mmkv.decodeString(key);
            if (raw == null) {
                raw = "";
            }
            ArrayList list = new ArrayList();
            if (!StringsKt.isBlank(raw)) {
                try (JsonReader reader = new JsonReader(new StringReader(raw))) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (list.size() < 200) {
                            RuntimeLogEntry entry = gson.fromJson(reader, TypeToken.get(RuntimeLogEntry.class));
                            if (entry != null) {
                                list.add(RuntimeLogSupportKt.bounded(entry));
                            }
                            continue;
                        }
                        reader.skipValue();
                    }
                    reader.endArray();
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new IllegalStateException("Unexpected runtime log JSON suffix");
                    }
                }
            }
            return new RuntimeLogJournal$Loaded(list, legacy, false, 4);
        } catch (Exception e) {
            return unavailable(legacy, false);
        }
    }
}
