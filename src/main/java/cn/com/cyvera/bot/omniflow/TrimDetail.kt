/*
 * A singleton function stripping leading and trailing whitespace from its input.
 */
package cn.com.cyvera.bot.omniflow

object TrimDetail : (String) -> String {
    override fun invoke(value: String): String = value.trim()
}
