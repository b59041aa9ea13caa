package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.database.Message
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfileStore
import cn.com.cyvera.bot.cleanLegacyAcpStreamEvents
import cn.com.cyvera.bot.start.DartSide
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationChannelTest {
    private val dart = DartSide()

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args))

    private fun create(title: String, mode: String = "agent") =
        ((call("createConversation", "title" to title, "mode" to mode).result as Map<*, *>)["id"] as Number).toLong()

    private fun message(id: String, user: Int, text: String, createdAt: Long) =
        hashMapOf("id" to id, "type" to 1, "user" to user, "content" to hashMapOf("text" to text), "createdAt" to createdAt)

    private fun replace(id: Long, vararg messages: Map<String, Any?>) =
        call("replaceConversationMessages", "conversationId" to id, "mode" to "agent", "messages" to arrayListOf(*messages))

    private fun record(conversationId: Long, promptTokens: Int) = runBlocking {
        DatabaseHelper.database!!.tokenUsageRecordDao().insert(
            TokenUsageRecord(conversationId = conversationId, model = "m", promptTokens = promptTokens, completionTokens = 1, cachedTokens = 0, cacheCreationTokens = 0),
        )
    }

    private fun titles(method: String, vararg args: Pair<String, Any?>) =
        (call(method, *args).result as List<*>).map { (it as Map<*, *>)["title"] }

    @Test
    fun createConversationStoresItWithItsMode() {
        val created = call("createConversation", "title" to "Trip", "mode" to "normal", "agentId" to "na-cloud").result as Map<*, *>
        assertEquals("Trip", created["title"])
        assertEquals("agent", created["mode"])
        assertTrue((created["id"] as Number).toLong() > 0)
        // The chosen agent is kept with the ACP agent profiles.
        assertEquals("na-cloud", AcpAgentProfileStore(App.getInstance()).agentIdForConversation((created["id"] as Number).toLong()))
    }

    @Test
    fun listsConversationsAllAndByPageNewestFirst() {
        create("A")
        create("B")
        create("C", "chat_only")
        assertEquals(listOf("C", "B", "A"), titles("getConversations"))
        assertEquals(listOf("B"), titles("getConversationsByPage", "offset" to 1, "limit" to 1))
        assertEquals(listOf("C"), titles("getConversationsByPage", "offset" to 0, "limit" to 5, "mode" to "chat_only"))
    }

    @Test
    fun replacedSnapshotReadsBackAllAndPaged() {
        val id = create("Chat")
        assertEquals(true, replace(id, message("m1", 1, "hi", 1000), message("m2", 0, "hello", 2000), message("m3", 1, "bye", 3000)).result)
        val all = call("getConversationMessages", "conversationId" to id, "mode" to "agent").result as List<*>
        assertEquals(listOf("m1", "m2", "m3"), all.map { (it as Map<*, *>)["id"] })
        assertEquals(1L, (all[0] as Map<*, *>)["user"])
        val page = call("getConversationMessagesPaged", "conversationId" to id, "mode" to "agent", "limit" to 2, "offset" to 0).result as Map<*, *>
        assertEquals(listOf("m2", "m3"), (page["messages"] as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(true, page["hasMore"])
        val rest = call("getConversationMessagesPaged", "conversationId" to id, "mode" to "agent", "limit" to 2, "offset" to page["nextOffset"]).result as Map<*, *>
        assertEquals(listOf("m1"), (rest["messages"] as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(false, rest["hasMore"])
    }

    @Test
    fun legacyMessagesAreImportedOnFirstRead() {
        val id = create("Old")
        val messages = DatabaseHelper.database!!.messageDao()
        val row = runBlocking { messages.insert(Message(0, "old1", 1, 1, """{"text":"from before"}""", 500, 500, id)) }
        assertEquals(listOf(id, id), runBlocking { messages.getMessagesPage(10, 0).map { it.conversationId } + messages.getById(row)!!.conversationId })
        val read = call("getConversationMessages", "conversationId" to id, "mode" to "agent").result as List<*>
        assertEquals(listOf("from before"), read.map { ((it as Map<*, *>)["content"] as Map<*, *>)["text"] })
        assertEquals(emptyList<Message>(), runBlocking { messages.getMessagesByConversationId(id) })
    }

    @Test
    fun twoTasksStartedTogetherKeepEachTasksMessagesTogether() {
        val id = create("Tasks")
        fun reply(text: String, task: String, createdAt: Long, seq: Int?) = message(text, 0, text, createdAt).apply {
            put("streamMeta", if (seq == null) hashMapOf("taskId" to task) else hashMapOf("taskId" to task, "seq" to seq))
        }
        replace(id, reply("a", "t", 100, null), reply("c", "u", 100, 5), reply("b", "t", 200, 1))
        val read = call("getConversationMessages", "conversationId" to id, "mode" to "agent").result as List<*>
        assertEquals(listOf("a", "b", "c"), read.map { ((it as Map<*, *>)["content"] as Map<*, *>)["text"] })
    }

    @Test
    fun snapshotRemovesOnlyWhenAllowedAndUpdatesTheListEntry() {
        val id = create("Chat")
        replace(id, message("m1", 1, "hi", 1000), message("m2", 0, "hello", 2000))
        val refused = call(
            "replaceConversationMessages", "conversationId" to id, "mode" to "agent",
            "messages" to arrayListOf<Any>(), "removedMessageIds" to arrayListOf("m2"),
        )
        assertEquals("REPLACE_CONVERSATION_MESSAGES_ERROR", refused.code)
        call(
            "replaceConversationMessages", "conversationId" to id, "mode" to "agent", "messages" to arrayListOf(message("m1", 1, "hi again", 1000)),
            "allowHistoryRemoval" to true, "removedMessageIds" to arrayListOf("m2"),
        )
        val all = call("getConversationMessages", "conversationId" to id, "mode" to "agent").result as List<*>
        assertEquals(listOf("hi again"), all.map { ((it as Map<*, *>)["content"] as Map<*, *>)["text"] })
        val listed = (call("getConversations").result as List<*>).single() as Map<*, *>
        assertEquals(1, listed["messageCount"])
        assertEquals("hi again", listed["lastMessage"])
    }

    @Test
    fun updateConversationTitleRenamesIt() {
        val id = create("Old")
        assertEquals(true, call("updateConversationTitle", "conversationId" to id, "title" to "New").result)
        assertEquals(listOf("New"), titles("getConversations"))
    }

    @Test
    fun archiveAndUnarchiveMoveItBetweenTheLists() {
        val id = create("Shopping", "chat_only")
        call("conversationSelection", "operation" to "set", "conversationId" to id, "mode" to "chat_only")
        assertEquals(true, call("manageConversation", "action" to "archive", "conversationId" to id, "mode" to "chat_only").result)
        assertEquals(emptyList<Any>(), titles("getConversations"))
        assertEquals(listOf("Shopping"), titles("getConversationsByPage", "offset" to 0, "limit" to 10, "archivedOnly" to true))
        assertEquals(mapOf("conversationId" to id, "mode" to "chat_only"), call("conversationSelection", "operation" to "get").result)
        call("manageConversation", "action" to "unarchive", "conversationId" to id, "mode" to "chat_only")
        assertEquals(listOf("Shopping"), titles("getConversations"))
    }

    @Test
    fun getConversationsCarriesTheAgentThreadBinding() {
        val id = create("Bound")
        runBlocking { DatabaseHelper.database!!.agentSessionBindingDao().insert(AgentSessionBinding(id, 1, 1, "thread-1", "/w")) }
        assertEquals(listOf("thread-1"), (call("getConversations").result as List<*>).map { (it as Map<*, *>)["threadId"] })
    }

    @Test
    fun getTokenUsageRecordsReadsTheConversationsRecords() {
        val id = create("Usage")
        record(id, 10)
        val records = call("getTokenUsageRecords", "conversationId" to id).result as List<*>
        assertEquals(listOf(10), records.map { (it as Map<*, *>)["promptTokens"] })
    }

    @Test
    fun exportConversationAsText() {
        val id = create("Chat")
        replace(id, message("m1", 1, "hi", 1000), message("m2", 0, "hello", 2000))
        val text = call("exportConversation", "conversationId" to id, "mode" to "agent", "format" to "text").result
        assertEquals("User: hi\n\nAssistant: hello", text)
    }

    @Test
    fun clearConversationMessagesEmptiesIt() {
        val id = create("Chat")
        replace(id, message("m1", 1, "hi", 1000))
        assertEquals(true, call("clearConversationMessages", "conversationId" to id, "mode" to "agent").result)
        assertEquals(emptyList<Any>(), call("getConversationMessages", "conversationId" to id, "mode" to "agent").result)
        assertEquals(0, ((call("getConversations").result as List<*>).single() as Map<*, *>)["messageCount"])
    }

    @Test
    fun deleteConversationRemovesItAndItsRecords() {
        val id = create("Gone")
        record(id, 1)
        assertEquals(null, call("deleteConversation", "conversationId" to id).result)
        assertEquals(emptyList<Any>(), titles("getConversations"))
        assertEquals(emptyList<Any>(), call("getTokenUsageRecords", "conversationId" to id).result)
        assertEquals("DELETE_CONVERSATION_FAILED", call("deleteConversation", "conversationId" to id).code)
    }

    @Test
    fun missingOrBlankIdGivesTheTasksErrorCode() {
        assertEquals("DELETE_CONVERSATION_FAILED", call("deleteConversation").code)
        assertEquals("DELETE_CONVERSATION_FAILED", call("deleteConversation", "conversationId" to " ").code)
        assertEquals("GET_CONVERSATION_MESSAGES_ERROR", call("getConversationMessages", "mode" to "agent").code)
        assertEquals("UPDATE_CONVERSATION_TITLE_ERROR", call("updateConversationTitle", "conversationId" to "", "title" to "x").code)
        assertEquals("API_CALL_FAILED", call("exportConversation", "format" to "text").code)
    }

    @Test
    fun startUpCleanupRemovesLegacyStreamEvents() {
        val id = create("Chat")
        replace(id, message("m1", 1, "hi", 1000))
        runBlocking {
            DatabaseHelper.database!!.agentConversationEntryDao().insert(
                AgentConversationEntry(0, id, "agent", "s1", "stream_event", "success", "", "{}", 1500, 1500),
            )
            cleanLegacyAcpStreamEvents(App.getInstance())
            assertEquals(listOf("m1"), DatabaseHelper.database!!.agentConversationEntryDao().getEntries(id, "agent").map { it.entryId })
        }
    }

    @Test
    fun aFinishedToolEventWithoutASummaryTakesTheNewOne() = runBlocking {
        val entries = DatabaseHelper.database!!.agentConversationEntryDao()
        val id = entries.insert(AgentConversationEntry(0, create("Tools"), "agent", "t1", "tool_event", "running", null, "{}", 1500, 1500))
        assertEquals(1, entries.finishRunningToolEvent(id, "success", "Read 3 files", 1600, 1500))
        assertEquals("Read 3 files", entries.getSummaryPreview(id))
    }
}
