/*
 * IllegalStateException subclass that carries only a message and adds no fields or methods.
 */
package cn.com.cyvera.bot.agent;

public final class AgentRuntimeUpgradeRequiredException extends IllegalStateException {
    public AgentRuntimeUpgradeRequiredException(String str) {
        super(str);
    }
}
