package com.ai.assistance.operit.terminal.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum SessionInitState {
    INITIALIZING,
    READY;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
