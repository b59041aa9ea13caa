/*
 * A singleton predicate, usable as a function value, rejecting whitespace-only strings.
 */
package cn.com.cyvera.bot.omniflow

object IsNotBlankDetail : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
