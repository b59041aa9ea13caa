/*
 * Declares how tools are listed for the model, looked up by name for a run-time descriptor, and
 * checked against their JSON arguments.
 */
package cn.com.cyvera.bot.agent;

import java.util.List;

import kotlinx.serialization.json.JsonObject;

public interface AgentToolCatalog {
    List getToolsForModel();

    AgentToolRegistry.RuntimeToolDescriptor runtimeDescriptor(String toolName);

    void validateArguments(String toolName, JsonObject arguments);
}
