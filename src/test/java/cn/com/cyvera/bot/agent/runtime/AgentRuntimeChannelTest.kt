package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.ui.channel.AgentRuntimeChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LlmServer

@RunWith(RobolectricTestRunner::class)
class AgentRuntimeChannelTest {
    // Each answer piece comes 300 ms apart, so a turn runs long enough to be cancelled.
    private val llm = LlmServer.start(0, 300)
    private val dart: DartSide
    private val events = mutableListOf<Map<*, *>>()

    init {
        AgentRuntimeManager.INSTANCE = null
        dart = DartSide()
    }

    @After
    fun stop() = llm.stop()

    private fun core(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args)).result

    private fun runtime(method: String, vararg args: Pair<String, Any?>) = dart.call(AgentRuntimeChannel.CHANNEL, method, hashMapOf(*args), 60_000)

    private fun configureProvider() =
        core("saveModelProviderProfile", "name" to "Stand-in", "baseUrl" to llm.baseUrl(), "apiKey" to "sk-test", "replaceApiKey" to true)

    /** A new conversation, with Flutter listening to the runtime's events. */
    private fun conversation(): Long {
        assertEquals(null, dart.call(AgentRuntimeChannel.EVENTS, "listen").result)
        return ((core("createConversation", "title" to "Chat", "mode" to "normal") as Map<*, *>)["id"] as Number).toLong()
    }

    private fun prompt(conversationId: Long, text: String) =
        runtime("session/prompt", "agentId" to "xiaowan-acp", "conversationId" to conversationId, "text" to text).result as Map<*, *>

    private fun collectEvents(): List<Map<*, *>> {
        events += dart.takeReceived().filter { it.first == AgentRuntimeChannel.EVENTS }.map { it.second.result as Map<*, *> }
        return events
    }

    private fun updates(kind: String) = collectEvents().filter { it["method"] == "session/update" }
        .map { (it["params"] as Map<*, *>)["update"] as Map<*, *> }.filter { it["sessionUpdate"] == kind }

    private fun messages(conversationId: Long) =
        (core("getConversationMessages", "conversationId" to conversationId, "mode" to "agent") as List<*>)
            .map { it as Map<*, *> }.map { (it["user"] as Number).toInt() to (it["content"] as Map<*, *>)["text"] }

    @Test
    fun turnStreamsItsUpdatesAndTheAnswerTheModelGave() {
        configureProvider()
        val id = conversation()
        val reply = prompt(id, "hello there")
        assertEquals("completed", reply["status"])
        val chunks = updates("agent_message_chunk").map { (it["content"] as Map<*, *>)["text"] }
        assertEquals("deepseek-chat heard \"hello there\" (2 words)", chunks.joinToString(""))
        assertTrue(chunks.size > 2)
        val end = collectEvents().last()
        assertEquals("turn/completed", end["method"])
        assertEquals(reply["threadId"], end["threadId"])
    }

    @Test
    fun conversationHistoryHoldsTheTurnsMessages() {
        configureProvider()
        val id = conversation()
        prompt(id, "hello there")
        assertEquals(listOf(1 to "hello there", 0 to "deepseek-chat heard \"hello there\" (2 words)"), messages(id))
    }

    @Test
    fun secondTurnCarriesTheFirstInItsContext() {
        configureProvider()
        val id = conversation()
        val first = prompt(id, "first question")
        val second = prompt(id, "second question")
        assertEquals(first["threadId"], second["threadId"])
        val request = ((core("listRecentAiRequestLogs", "limit" to 1) as List<*>)[0] as Map<*, *>)["requestJson"].toString()
        val firstAnswer = "deepseek-chat heard \\\"first question\\\" (2 words)"
        assertTrue(request, request.indexOf("first question") in 0 until request.indexOf(firstAnswer))
        assertTrue(request, request.indexOf(firstAnswer) < request.indexOf("second question"))
    }

    @Test
    fun cancelStopsTheRunningTurn() {
        configureProvider()
        val id = conversation()
        val reply = dart.send(AgentRuntimeChannel.CHANNEL, "session/prompt", hashMapOf("conversationId" to id, "text" to "a slow long answer please"))
        dart.waitFor(30_000) { updates("agent_message_chunk").isNotEmpty() }
        val threadId = collectEvents().first { it["method"] == "session/update" }["threadId"]
        assertEquals(true, (runtime("session/cancel", "sessionId" to threadId).result as Map<*, *>)["cancelled"])
        dart.waitFor(30_000) { reply() != null }
        assertEquals("cancelled", (reply()!!.result as Map<*, *>)["status"])
        val end = collectEvents().last()
        assertEquals("turn/completed" to "cancelled", end["method"] to end["status"])
    }

    @Test
    fun sessionRenamesArchivesAndUnarchivesItsConversation() {
        configureProvider()
        val id = conversation()
        val threadId = prompt(id, "hello")["threadId"]
        fun stored() = (core("getConversations", "includeArchived" to true) as List<*>).map { it as Map<*, *> }.single { it["id"] == id }
        assertEquals("Trip plans", (runtime("session/set_name", "sessionId" to threadId, "name" to "Trip plans").result as Map<*, *>)["name"])
        assertEquals("Trip plans", stored()["title"])
        runtime("session/archive", "conversationId" to id, "agentId" to "xiaowan-acp")
        assertEquals(true, stored()["isArchived"])
        runtime("session/unarchive", "conversationId" to id, "agentId" to "xiaowan-acp")
        assertEquals(false, stored()["isArchived"])
    }

    @Test
    fun turnWithoutAProviderEndsInTheErrorEvent() {
        val id = conversation()
        val reply = prompt(id, "hello")
        assertEquals("error", reply["status"])
        val end = collectEvents().last()
        assertEquals("turn/failed", end["method"])
        assertEquals("No model provider is configured for the agent.", end["error"])
        assertEquals(listOf(1 to "hello"), messages(id))
    }

    @Test
    fun operationsNeitherTheRuntimeNorTheAgentAnswerGiveTheRuntimeError() {
        assertEquals("AGENT_RUNTIME_ERROR", runtime("session/teleport").code)
        val unsupported = runtime("session/set_mode", "sessionId" to "s1", "modeId" to "plan")
        assertEquals("AGENT_RUNTIME_ERROR" to "Method not found: session/set_mode", unsupported.code to unsupported.message)
    }
}
