/*
 * IllegalStateException that also holds a nullable numeric status code and a provider code string,
 * both stored unchecked.
 */
package cn.com.cyvera.bot.agent;

public final class AgentProviderStreamException extends IllegalStateException {
    public final Integer statusCode;
    public final String providerCode;

    public AgentProviderStreamException(Integer statusCode, String providerCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.providerCode = providerCode;
    }
}
