/*
 * Supported prompt locales, each pairing a language tag string with a java.util.Locale. entries
 * exposes the constants as EnumEntries, built once from values().
 */
package cn.com.cyvera.baselib.i18n;

import java.util.Locale;
import java.util.Objects;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PromptLocale {
    /**
     * requireNonNull makes class initialisation fail at once if the platform Locale constant were
     * null.
     */
    ZH_CN("zh-CN", Objects.requireNonNull(Locale.SIMPLIFIED_CHINESE)),
    EN_US("en-US", Objects.requireNonNull(Locale.US));
    /**
     * Static fields initialise in declaration order, so the constants already exist when values()
     * is called here.
     */
    private static final EnumEntries<PromptLocale> entries = EnumEntriesKt.enumEntries(values());
    private final Locale locale;
    private final String tag;
    public static final PromptLocale$Companion Companion = new PromptLocale$Companion();
    PromptLocale(String str, Locale locale) {
        this.tag=str;
        this.locale=locale;
    }
    public static EnumEntries getEntries() {
        return entries;
    }
    public final Locale getLocale() {
        return this.locale;
    }
    public final String getTag() {
        return this.tag;
    }
}
