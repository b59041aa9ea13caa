/*
 * Session initialization states INITIALIZING and READY, with the entries list cached in $ENTRIES.
 */
package com.ai.assistance.operit.terminal.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SessionInitState {
    INITIALIZING,
    READY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
