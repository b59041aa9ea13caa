/*
 * Wall-clock milliseconds, exposed as a () -> Long function value.
 */
package cn.com.cyvera.bot.agent.runtime

internal object ManagedAgentClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
