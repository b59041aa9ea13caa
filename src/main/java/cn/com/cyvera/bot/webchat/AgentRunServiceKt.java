/*
 * Normalizes web conversation mode strings in two steps. resolveWebConversationMode trims and
 * lowercases a raw mode, accepts only names in WEB_CONVERSATION_MODES, and otherwise tries the
 * fallback the same way. resolveWebConversationRunKind maps a mode name to a
 * WebConversationRunKind. Because normal, codex, acp and coding collapse to "agent", the first
 * method only ever returns "agent" or "chat_only".
 */
package cn.com.cyvera.bot.webchat;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public abstract class AgentRunServiceKt {
    public static final Set<String> WEB_CONVERSATION_MODES = ArraysKt.toSet(new String[]{"normal", "agent", "codex", "acp", "coding", "chat_only"});

    public static final String resolveWebConversationMode(String rawMode, String fallbackMode) {
        String candidate;
        // A null mode becomes the empty string, which is not in the set, so the fallback is tried
        // next.
        if (rawMode == null) {
            candidate = "";
        } else {
            candidate = StringsKt.trim((CharSequence) rawMode).toString().toLowerCase(Locale.ROOT);
        }
        if (WEB_CONVERSATION_MODES.contains(candidate)) {
            // Coding-style modes all run as the agent mode
            if (ArraysKt.toSet(new String[]{"normal", "codex", "acp", "coding"}).contains(candidate)) {
                return "agent";
            }
            return candidate;
        }
        String fallbackCandidate;
        if (fallbackMode == null) {
            fallbackCandidate = "";
        } else {
            fallbackCandidate = StringsKt.trim((CharSequence) fallbackMode).toString().toLowerCase(Locale.ROOT);
        }
        // Example: raw "foo" with fallback " CHAT_ONLY " trims and lowercases to "chat_only",
        // which is returned; raw " Codex " would already have returned "agent" above.
        String fallback = WEB_CONVERSATION_MODES.contains(fallbackCandidate) ? fallbackCandidate : null;
        if (fallback != null) {
            if (ArraysKt.toSet(new String[]{"normal", "codex", "acp", "coding"}).contains(fallback)) {
                return "agent";
            }
            return fallback;
        }
        // Reached when neither argument names a known mode, including when both are null.
        return "agent";
    }

    public static final WebConversationRunKind resolveWebConversationRunKind(String mode) {
        String lowercase;
        if (mode == null) {
            lowercase = null;
        } else {
            lowercase = StringsKt.trim((CharSequence) mode).toString().toLowerCase(Locale.ROOT);
        }
        String str = lowercase;
        if (str != null) {
            switch (str) {
                case "agent":
                    return WebConversationRunKind.AGENT;
                case "normal":
                    return WebConversationRunKind.AGENT;
                case "coding":
                    return WebConversationRunKind.AGENT;
                case "acp":
                    return WebConversationRunKind.AGENT;
                case "codex":
                    return WebConversationRunKind.AGENT;
                case "chat_only":
                    return WebConversationRunKind.CHAT_ONLY;
                default:
                    break;
            }
        }
        // Null, blank or unknown modes land here; outputs of resolveWebConversationMode never do.
        return WebConversationRunKind.OMNIAI;
    }
}
