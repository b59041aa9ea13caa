/*
 * Builds a capability module from MCP tool bindings. The bindings feed two outputs: one handler
 * that looks them up by model-facing tool name, and one tool definition per binding. Each
 * definition carries that name, the descriptor's tool name and description, the input schema
 * converted to JSON, the fixed source "mcp" and the connection's server name.
 */
package cn.com.cyvera.bot.agent.runtime;

import cn.com.cyvera.bot.agent.tool.AgentCapabilityModule;
import cn.com.cyvera.bot.agent.tool.AgentCapabilityToolDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class XiaowanMcpCapabilityModule implements AgentCapabilityModule {
    public final List handlers;
    public final ArrayList toolDefinitions;

    public XiaowanMcpCapabilityModule(ArrayList bindings) {
        Iterable iterable = bindings;
        // The capacity is sized so the map does not rehash while filling, with a floor of 16; for
        // example, 3 bindings give mapCapacity(3) = 5, which is raised to 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        LinkedHashMap map = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            Object binding = iterator.next();
            // If two bindings share a model tool name, the later one replaces the earlier in the
            // map, but each still gets its own definition below.
            map.put(((XiaowanMcpToolBinding)binding).modelToolName, binding);
        }
        // A single handler serves every binding by looking up the name in the map.
        this.handlers = CollectionsKt.listOf(new XiaowanMcpToolHandler(map));
        Iterable definitionSource = bindings;
        ArrayList definitions = new ArrayList(CollectionsKt.collectionSizeOrDefault(definitionSource, 10));
        Iterator definitionIterator = definitionSource.iterator();
        while (definitionIterator.hasNext()) {
            XiaowanMcpToolBinding binding = (XiaowanMcpToolBinding)definitionIterator.next();
            // Definitions keep the same order as the bindings.
            definitions.add(new AgentCapabilityToolDefinition(binding.modelToolName, binding.descriptor.toolName, binding.descriptor.description, NaPersonalApiKt.mapToJsonObject(binding.descriptor.inputSchema), "mcp", binding.connection.getServerName()));
        }
        this.toolDefinitions = definitions;
    }

    public final java.util.List getHandlers() {
        return this.handlers;
    }

    public final java.util.List getToolDefinitions() {
        return this.toolDefinitions;
    }
}
