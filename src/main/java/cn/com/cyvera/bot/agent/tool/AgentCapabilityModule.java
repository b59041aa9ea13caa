/*
 * Contract for modules that supply tool handlers; tool definitions default to an empty list.
 */
package cn.com.cyvera.bot.agent.tool;

import java.util.List;

import kotlin.collections.CollectionsKt;

public interface AgentCapabilityModule {
    List getHandlers();

    default List getToolDefinitions() {
        return CollectionsKt.emptyList();
    }
}
