/*
 * Plain enum of three release tracks, STABLE, BETA and UNSUPPORTED, with no extra behaviour.
 */
package cn.com.cyvera.bot.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReleaseTrack {
    STABLE,
    BETA,
    UNSUPPORTED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
