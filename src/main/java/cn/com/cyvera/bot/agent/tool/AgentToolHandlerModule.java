/*
 * Wraps a caller-supplied handler list as a capability module with no tool definitions, keeping
 * the given list rather than a copy.
 */
package cn.com.cyvera.bot.agent.tool;

import java.util.List;

public final class AgentToolHandlerModule implements AgentCapabilityModule {
    public final List handlers;

    public AgentToolHandlerModule(List handlers) {
        // Fails fast with a NullPointerException when handlers is null.
        handlers.getClass();
        this.handlers = handlers;
    }

    public final List getHandlers() {
        return this.handlers;
    }
}
