package cn.com.cyvera.bot.agent

/**
 * The handle of a running tool call that a handler may report its process or progress to; the
 * built-in agent's tools keep nothing on it, so it does nothing.
 */
class NoOpAgentToolExecutionHandle
