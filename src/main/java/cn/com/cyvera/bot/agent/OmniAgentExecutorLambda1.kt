/*
 * Returns the value held in an AtomicReference when called. Id 0 casts it to AgentToolRouter and
 * any other id to AgentToolCatalog, and either case throws IllegalStateException while the
 * reference is still null. OmniAgentExecutor gives SubagentDispatcher one instance for each, so
 * the dispatcher reaches objects that are bound only after the dispatcher itself exists.
 */
package cn.com.cyvera.bot.agent

import java.util.concurrent.atomic.AtomicReference

internal class OmniAgentExecutorLambda1(
    val `$ref`: AtomicReference<Any?>,
    val `$classId`: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (this.`$classId`) {
            0 -> {
                // The reference is read on every call, so a value set later is seen without
                // building a new instance.
                val router = this.`$ref`.get() as AgentToolRouter?
                if (router != null) {
                    return router
                } else {
                    error("subagent dispatcher invoked before router was bound")
                }
            }
            else -> {
                val catalog = this.`$ref`.get() as AgentToolCatalog?
                if (catalog != null) {
                    return catalog
                } else {
                    error("subagent dispatcher missing parent catalog")
                }
            }
        }
    }
}
