package cn.com.cyvera.bot.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum ReleaseTrack {
    STABLE,
    BETA,
    UNSUPPORTED;

    /**
     * Entry list built once from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
