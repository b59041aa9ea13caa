/*
 * Turns the JSON tool descriptions from PersonalContextTools, built for the prompt locale, into
 * AgentCapabilityToolDefinition objects. It exposes them together with one
 * PersonalContextToolHandler that is given this module. It also keeps a thread-safe, bounded
 * record of capability ids for which a permission attempt has already been reserved.
 */
package cn.com.cyvera.bot.agent.personal

import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.agent.tool.AgentCapabilityModule
import cn.com.cyvera.bot.agent.tool.AgentCapabilityToolDefinition
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PersonalContextCapabilityModule(context: Context) : AgentCapabilityModule {
    private val permissionAttempts = LinkedHashSet<String>()

    /**
     * getValue throws if a tool's "function" object lacks any of the five keys read here.
     */
    private val toolDefinitions: List<AgentCapabilityToolDefinition> =
        PersonalContextTools.definitions(AppLocaleManager.resolvePromptLocale(context)).map { tool ->
            val function = tool.getValue("function").jsonObject
            AgentCapabilityToolDefinition(
                name = function.getValue("name").jsonPrimitive.content,
                displayName = function.getValue("displayName").jsonPrimitive.content,
                description = function.getValue("description").jsonPrimitive.content,
                parameters = function.getValue("parameters").jsonObject,
                toolType = function.getValue("toolType").jsonPrimitive.content,
                null
            )
        }
    private val handlers = listOf(PersonalContextToolHandler(context, this))

    override fun getToolDefinitions(): List<AgentCapabilityToolDefinition> = toolDefinitions

    override fun getHandlers(): List<PersonalContextToolHandler> = handlers

    // Bounded set: once full, the oldest reservation is dropped.
    fun reservePermissionAttempt(id: String): Boolean = synchronized(permissionAttempts) {
        // Only the first reservation of an id returns true. A repeat short-circuits the && and
        // returns false with no change. On a new id, true.also performs the insert and yields
        // true.
        id !in permissionAttempts && true.also {
            // Eviction follows insertion order, so the 257th distinct id removes the first one,
            // which can then be reserved again.
            if (permissionAttempts.size >= 256) permissionAttempts.remove(permissionAttempts.first())
            permissionAttempts += id
        }
    }
}
