/*
 * Unchecked IllegalArgumentException subclass that carries only a message.
 */
package cn.com.cyvera.bot.agent;

public final class AgentAttachmentPreparationException extends IllegalArgumentException {
    public AgentAttachmentPreparationException(String str) {
        super(str);
    }
}
