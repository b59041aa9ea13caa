/*
 * Lists the handset makers known to the app, with OTHER for anything else.
 */
package cn.com.cyvera.baselib.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MobileManufacturer {
    HUAWEI,
    XIAOMI,
    OPPO,
    VIVO,
    SAMSUNG,
    MEIZU,
    ONEPLUS,
    REALME,
    HONOR,
    OTHER;

    /**
     * Kotlin's entries list, built once from values().
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
