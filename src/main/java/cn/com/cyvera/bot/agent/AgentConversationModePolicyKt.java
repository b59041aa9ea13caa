package cn.com.cyvera.bot.agent;

import kotlin.text.StringsKt;

public abstract class AgentConversationModePolicyKt {
    /** Trims the agent id; blank or null ids become null. */
    public static final String normalizedAgentId(String str) {
        String strTrim;
        // Example: "  main " yields "main", and "   " yields null.
        return (str == null || (strTrim = StringsKt.trim(str).toString()) == null || strTrim.length() <= 0) ? null : strTrim;
    }
}
