package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.start.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickLogChannelTest {
    private val dart = DartSide()

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args))

    private fun add(content: String) = (call("addQuickLog", "content" to content, "source" to "app").result as Map<*, *>)["item"] as Map<*, *>

    private fun contents() = (call("listQuickLogs", "limit" to 10).result as List<*>).map { (it as Map<*, *>)["content"] }

    @Test
    fun addedLogsListNewestFirst() {
        add("Buy milk")
        add("  Call the plumber ")
        assertEquals(listOf("Call the plumber", "Buy milk"), contents())
        assertEquals(1, (call("listQuickLogs", "limit" to 1).result as List<*>).size)
    }

    @Test
    fun updateReplacesTheContentAndAMissingIdIsAnError() {
        val id = add("Buy milk")["id"]
        val updated = (call("updateQuickLog", "id" to id, "content" to "Buy eggs").result as Map<*, *>)["item"] as Map<*, *>
        assertEquals(listOf(id, "Buy eggs"), listOf(updated["id"], updated["content"]))
        assertEquals(listOf("Buy eggs"), contents())
        assertEquals("UPDATE_QUICK_LOG_NOT_FOUND", call("updateQuickLog", "id" to "missing", "content" to "x").code)
    }

    @Test
    fun deleteRemovesOnlyThatLog() {
        val id = add("Buy milk")["id"]
        add("Call the plumber")
        assertEquals(mapOf("deleted" to true), call("deleteQuickLog", "id" to id).result)
        assertEquals(mapOf("deleted" to false), call("deleteQuickLog", "id" to id).result)
        assertEquals(listOf("Call the plumber"), contents())
    }

    @Test
    fun blankContentIsRefused() {
        assertEquals("ADD_QUICK_LOG_ERROR", call("addQuickLog", "content" to "  ").code)
        assertEquals(emptyList<Any>(), contents())
    }
}
