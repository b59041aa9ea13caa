package cn.com.cyvera.bot.agent.tool;

import java.util.List;

import kotlin.collections.EmptyList;

public interface AgentCapabilityModule {
    List getHandlers();

    /**
     * Modules that expose no model-visible tool definitions return an empty list.
     */
    default List getToolDefinitions() {
        return EmptyList.INSTANCE;
    }
}
