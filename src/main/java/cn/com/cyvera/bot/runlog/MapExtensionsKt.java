/*
 * Helpers for reading loosely typed arguments. One returns the first value whose trimmed text is
 * non-empty. The other copies any Map into a map with string keys.
 */
package cn.com.cyvera.bot.runlog;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class MapExtensionsKt {
    public static final String firstNonBlank(Object... values) {
        for (Object it : values) {
            String text = it == null ? null : StringsKt.trim(it.toString()).toString();
            // Nulls and values that trim to nothing are skipped. If none remain, the result is the
            // empty string, never null.
            if (text != null ? text.length() > 0 : false) {
                return text;
            }
        }
        return "";
    }

    public static final Map<String, Object> mapArg(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                Object value2 = entry.getValue();
                // Null keys are dropped. Other keys become their toString, so keys 1 and "1"
                // collide and the later entry wins.
                if (key != null) {
                    linkedHashMap.put(key.toString(), value2);
                }
            }
            return linkedHashMap;
        }
        return MapsKt.emptyMap();
    }
}
