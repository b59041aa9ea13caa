/*
 * Defines the supported agent web services and the fixed launch settings of each. These are the
 * identifiers, the shell command that starts the service's server, a session name, an
 * AgentWebUrlKind, a readiness timeout in milliseconds and an optional minimum major version.
 * Callers read these through the getters. getEntries returns the constants in declaration order,
 * KIMI then OPENCODE.
 */
package cn.com.cyvera.bot.plugin.official.agentweb;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgentWebService {
    KIMI("kimi", "Kimi Code Web", "kimi", "kimi", "kimi web --no-open --host 127.0.0.1", "omnibot-web-kimi", AgentWebUrlKind.KIMI, 60000L, null),
    /**
     * OPENCODE runs through env -u, which removes OPENCODE_PASSWORD and OPENCODE_SERVER_PASSWORD
     * from the launched process's environment. It passes port 0 rather than a fixed port, waits up
     * to 90000 ms (90 s) and requires major version 2 or above.
     */
    OPENCODE("opencode", "OpenCode Web", "opencode", "opencode", "env -u OPENCODE_PASSWORD -u OPENCODE_SERVER_PASSWORD opencode serve --hostname 127.0.0.1 --port 0", "omnibot-web-opencode", AgentWebUrlKind.OPENCODE, 90000L, 2);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String command;
    private final String commandName;
    private final String displayName;
    private final String id;
    private final Integer minimumMajorVersion;
    private final String packageId;
    private final long readinessTimeoutMs;
    private final String sessionId;
    private final AgentWebUrlKind urlKind;

    AgentWebService(String id, String displayName, String packageId, String commandName, String command, String sessionId, AgentWebUrlKind urlKind, long readinessTimeoutMs, Integer minimumMajorVersion) {
        this.id = id;
        this.displayName = displayName;
        this.packageId = packageId;
        this.commandName = commandName;
        this.command = command;
        this.sessionId = sessionId;
        this.urlKind = urlKind;
        this.readinessTimeoutMs = readinessTimeoutMs;
        this.minimumMajorVersion = minimumMajorVersion;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getId() {
        return this.id;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getPackageId() {
        return this.packageId;
    }

    public final String getCommandName() {
        return this.commandName;
    }

    public final String getCommand() {
        return this.command;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final AgentWebUrlKind getUrlKind() {
        return this.urlKind;
    }

    public final long getReadinessTimeoutMs() {
        return this.readinessTimeoutMs;
    }

    /**
     * Returns null when a service sets no minimum, as KIMI does, so callers must check for null
     * before unboxing.
     */
    public final Integer getMinimumMajorVersion() {
        return this.minimumMajorVersion;
    }
}
