/*
 * Plain enum of three voice transports, PLATFORM_SPEECH, BYOK_CHAT_AUDIO and CUSTOM_CURL, carrying
 * no fields or methods.
 */
package cn.com.cyvera.bot.voice;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VoiceTransport {

    PLATFORM_SPEECH,

    BYOK_CHAT_AUDIO,

    CUSTOM_CURL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
