/*
 * Abstract RuntimeException with no members, so only its subclasses can be thrown.
 */
package cn.com.cyvera.bot.agent;

public abstract class AgentStreamIdleTimeoutException extends RuntimeException {
}
