package com.ai.assistance.operit.terminal.provider.type;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum TerminalType {
    LOCAL,
    SSH,
    ADB;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
