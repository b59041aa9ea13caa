/*
 * IllegalStateException subclass that carries only a message and adds no state.
 */
package cn.com.cyvera.bot.agent;

public final class AgentIncompleteToolCallException extends IllegalStateException {
    public AgentIncompleteToolCallException(String str) {
        super(str);
    }
}
