/*
 * Trims surrounding whitespace from a version string, as a function value.
 */
package cn.com.cyvera.bot.agent.runtime

internal object ParseAgentVersionTrim : (String) -> String {
    override fun invoke(s: String): String = s.trim()
}
