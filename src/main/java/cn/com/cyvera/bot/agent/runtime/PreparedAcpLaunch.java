/*
 * Holds a copied environment map and optional provider access for a launch, and releases that
 * access exactly once when closed.
 */
package cn.com.cyvera.bot.agent.runtime;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.MapsKt;

public final class PreparedAcpLaunch implements AutoCloseable {
    public final ChatGptAgentProviderAccess providerAccess;
    public final Map environment;
    public final AtomicBoolean closed;

    public PreparedAcpLaunch(Map environment, ChatGptAgentProviderAccess providerAccess) {
        environment.getClass();
        this.providerAccess = providerAccess;
        // The map is copied here, so later changes to the caller's map do not reach this launch.
        this.environment = MapsKt.toMap(environment);
        this.closed = new AtomicBoolean(false);
    }

    public final void close() {
        // Only the first close call, even across threads, reaches access.close(); later calls do
        // nothing.
        if (closed.compareAndSet(false, true)) {
            ChatGptAgentProviderAccess access = this.providerAccess;
            if (access != null) access.close();
        }
    }

    public final String toString() {
        // The environment and provider access are left out, so credentials never appear in the
        // string.
        return "PreparedAcpLaunch(credentials=redacted, closed=" + closed.get() + ")";
    }
}
