/*
 * Lists the outcomes an agent web operation can report, from success states such as OPENED and
 * RUNNING to failures such as URL_TIMEOUT and PAIRING_FAILED.
 */
package cn.com.cyvera.bot.plugin.official.agentweb;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgentWebResultCode {
    OPENED,
    RUNNING,
    STARTING,
    STOPPED,
    NOT_RUNNING,
    RUNTIME_MISSING,
    PROVIDER_REQUIRED,
    MODEL_REQUIRED,
    UNSUPPORTED_PROVIDER,
    START_FAILED,
    STOP_FAILED,
    URL_TIMEOUT,
    BROWSER_UNAVAILABLE,
    PAIRING_FAILED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
