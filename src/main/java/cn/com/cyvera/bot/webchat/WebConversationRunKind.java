/*
 * Plain enum of three run kinds; resolveWebConversationRunKind returns OMNIAI for any null or
 * unrecognised mode.
 */
package cn.com.cyvera.bot.webchat;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WebConversationRunKind {
    OMNIAI,
    AGENT,
    CHAT_ONLY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
