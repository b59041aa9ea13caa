/*
 * Terminal types LOCAL, SSH and ADB, with the entries list cached in $ENTRIES.
 */
package com.ai.assistance.operit.terminal.provider.type;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TerminalType {
    LOCAL,
    SSH,
    ADB;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
