/*
 * Tells whether a runtime bundle is being prepared by a fresh install or by an update.
 */
package cn.com.cyvera.bot.plugin.runtime;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RuntimeBundlePrepareMode {
    INSTALL,
    UPDATE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
