/*
 * Copies items, in list order, into the JSON array builder passed as p1; both classId branches
 * behave identically, and an empty list leaves the array empty.
 */
package cn.com.cyvera.bot.agent

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

class AgentToolDefinitionsLambda167(
    val classId: Int,
    val items: List<String>,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                val values = items
                val desktopEnum = p1 as JsonArrayBuilder
                values.forEach { desktopEnum.add(it) }
            }

            else -> {
                val values = items
                val displayNameEnum = p1 as JsonArrayBuilder
                values.forEach { displayNameEnum.add(it) }
            }
        }
    }
}
