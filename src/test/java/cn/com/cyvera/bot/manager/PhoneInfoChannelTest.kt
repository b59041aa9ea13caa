package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.baselib.util.RuntimeLogEntry
import cn.com.cyvera.baselib.util.RuntimeLogStore
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.SystemScreens
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneInfoChannelTest {
    private val dart = DartSide()

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args))

    @Test
    fun usageStatisticsSummariseConversationsAndTokens() {
        val week = 7 * 86_400_000L
        val start = 1_735_516_800_000L
        val id = ((call("createConversation", "title" to "Trip").result as Map<*, *>)["id"] as Number).toLong()
        val message = hashMapOf("id" to "m1", "type" to 1, "user" to 1, "content" to hashMapOf("text" to "hi"), "createdAt" to start + 3_600_000)
        call("replaceConversationMessages", "conversationId" to id, "mode" to "agent", "messages" to arrayListOf(message))
        runBlocking {
            DatabaseHelper.database!!.tokenUsageRecordDao().insert(
                TokenUsageRecord(conversationId = id, model = "openai|gpt-4o", promptTokens = 100, completionTokens = 20, cachedTokens = 30, cacheCreationTokens = 0, createdAt = start + week + 1),
            )
        }
        val stats = call("getUsageStatistics", "startMs" to start, "endMs" to start + 2 * week, "weekStarts" to arrayListOf(start, start + week)).result as Map<*, *>
        assertEquals(1, stats["totalConversations"])
        assertEquals(mapOf("gpt-4o" to 120L), stats["modelTotals"])
        assertEquals(listOf(0L, 30L), (stats["weeklyData"] as List<*>).map { (it as Map<*, *>)["cachedTokens"] })
    }

    @Test
    fun runtimeLogsListNewestFirstWithinTheLimitAndClear() {
        RuntimeLogStore.append(RuntimeLogEntry(level = "WARN", tag = "[Test]", message = "first"))
        RuntimeLogStore.append(RuntimeLogEntry(level = "ERROR", tag = "[Test]", message = "second"))
        val logs = call("listRuntimeLogs", "limit" to 1).result as List<*>
        assertEquals(listOf("second"), logs.map { (it as Map<*, *>)["message"] })
        assertEquals("LIST_RUNTIME_LOGS_ERROR", call("listRuntimeLogs", "limit" to 0).code)
        assertEquals(null, call("clearRuntimeLogs").result)
        assertEquals(emptyList<Any>(), call("listRuntimeLogs", "limit" to 200).result)
    }

    @Test
    fun installedAppsAreListedByLabelWithSavedIcons() {
        SystemScreens.installApp("com.example.notes", "Notes")
        SystemScreens.installApp("com.example.camera", "Camera")
        val names = (call("getInstalledApplications").result as List<*>).map { (it as Map<*, *>)["app_name"] }
        assertEquals(listOf("Camera", "Cyvera", "Notes"), names)
        repeat(2) {
            val notes = (call("getInstalledApplicationsWithIcons").result as List<*>).map { it as Map<*, *> }.single { it["package_name"] == "com.example.notes" }
            assertTrue(File(notes["app_icon"] as String).isFile)
        }
    }

    @Test
    fun copiedTextReadsBackFromTheClipboard() {
        assertEquals("SUCCESS", call("copyToClipboard", "text" to "Meet at 7").result)
        assertEquals("Meet at 7", call("getClipboardText").result)
    }
}
