package cn.com.cyvera.baselib.i18n;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The app language the user picked in Flutter: SYSTEM follows the device, the others fix a locale.
 * storageValue is what the setting holds.
 */
public enum AppLanguageMode {
    SYSTEM("system"),
    ZH_CN("zh-CN"),
    EN_US("en-US");
    private static final EnumEntries<AppLanguageMode> entries = EnumEntriesKt.enumEntries(values());
    private final String storageValue;
    public static final AppLanguageMode$Companion Companion = new AppLanguageMode$Companion();
    AppLanguageMode(String storageValue) {
        this.storageValue = storageValue;
    }
    public static EnumEntries getEntries() {
        return entries;
    }
    public final String getStorageValue() {
        return this.storageValue;
    }
    /** Unknown or missing values mean SYSTEM. */
    public static AppLanguageMode fromStorageValue(String value) {
        for (AppLanguageMode mode : values()) {
            if (mode.storageValue.equalsIgnoreCase(value == null ? "" : value.trim())) {
                return mode;
            }
        }
        return SYSTEM;
    }
}
