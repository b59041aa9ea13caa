/*
 * Enumerates the agent web URL kinds, with a Kotlin entries list built from values().
 */
package cn.com.cyvera.bot.plugin.official.agentweb;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgentWebUrlKind {
    KIMI,
    OPENCODE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
