package cn.com.cyvera.bot.agent.tool

import android.Manifest
import android.content.Intent
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.ui.channel.AgentRuntimeChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LlmServer

/** Agent turns whose model (the stand-in) calls the tool the user names; the answer reports the tool's result. */
@RunWith(RobolectricTestRunner::class)
class AgentToolsTest {
    private val llm = LlmServer.start(0)
    private val dart: DartSide
    private val conversationId: Long

    init {
        AgentRuntimeManager.INSTANCE = null
        dart = DartSide()
        core("saveModelProviderProfile", "name" to "Stand-in", "baseUrl" to llm.baseUrl(), "apiKey" to "sk-test", "replaceApiKey" to true)
        conversationId = ((core("createConversation", "title" to "Tools", "mode" to "normal") as Map<*, *>)["id"] as Number).toLong()
    }

    @After
    fun stop() = llm.stop()

    private fun core(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args)).result

    /** One turn calling the tool with the arguments; the tool's result as the model's answer reported it. */
    private fun call(tool: String, arguments: String = "{}"): String {
        val reply = dart.call(AgentRuntimeChannel.CHANNEL, "session/prompt", hashMapOf("conversationId" to conversationId, "text" to "call $tool $arguments"), 60_000)
        assertEquals("completed", (reply.result as Map<*, *>)["status"])
        val messages = core("getConversationMessages", "conversationId" to conversationId, "mode" to "agent") as List<*>
        val answer = ((messages.last() as Map<*, *>)["content"] as Map<*, *>)["text"].toString()
        return answer.removePrefix("The tool returned: ")
    }

    private fun json(text: String) = JSONObject(text)

    @Test
    fun unknownToolsAndInvalidArgumentsGetTheRoutersError() {
        assertEquals("Error: Unknown tool: no_such_tool", call("no_such_tool"))
        assertEquals("Error: Invalid arguments for file_search: query is required", call("file_search", """{"maxResults": 3}"""))
        assertEquals("Error: Invalid arguments for file_list: recursive must be a boolean", call("file_list", """{"recursive": "yes"}"""))
    }

    @Test
    fun fileToolsWriteListAndSearchTheWorkspace() {
        call("file_write", """{"path": "notes/plan.md", "content": "buy milk\ncall mom"}""")
        val listed = json(call("file_list", """{"path": "/workspace", "recursive": true}""")).getJSONArray("entries")
        assertEquals("/workspace/notes/plan.md", listed.getJSONObject(1).getString("path"))
        val match = json(call("file_search", """{"query": "MILK"}""")).getJSONArray("matches").getJSONObject(0)
        assertEquals(1 to "buy milk", match.getInt("line") to match.getString("text"))
        assertTrue(call("file_read", """{"path": "../outside.txt"}""").startsWith("Error: 路径超出工作区"))
    }

    @Test
    fun contextTimeNowGivesTheDeviceClock() {
        val now = json(call("context_time_now"))
        assertTrue(Math.abs(now.getLong("epochMillis") - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun phoneActionsStartTheDialerAndTheSmsDraft() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(false, json(call("phone_open_dialer", """{"phoneNumber": "10086"}""")).getBoolean("called"))
        val dial = app.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:10086", dial.action to dial.dataString)
        call("phone_compose_sms", """{"phoneNumber": "10086", "body": "on my way"}""")
        val sms = app.nextStartedActivity
        assertEquals(Triple(Intent.ACTION_SENDTO, "smsto:10086", "on my way"), Triple(sms.action, sms.dataString, sms.getStringExtra("sms_body")))
    }

    @Test
    fun clipboardWriteThenRead() {
        call("phone_clipboard_write", """{"text": "copied by the agent"}""")
        assertEquals("copied by the agent", json(call("phone_clipboard_read")).getString("text"))
    }

    @Test
    fun calendarNeedsItsPermissionThenCreatesAndListsEvents() {
        assertEquals("Permission required: android.permission.READ_CALENDAR", call("calendar_list"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val created = json(call("calendar_event_create", """{"title": "Dentist", "startAt": "2030-05-04T09:30Z"}""")).getJSONObject("event")
        assertEquals("2030-05-04T10:30Z", created.getString("endAt"))
        val events = json(call("calendar_event_list", """{"startAt": "2030-05-01", "endAt": "2030-05-31"}""")).getJSONArray("events")
        assertEquals("Dentist", events.getJSONObject(0).getString("title"))
        assertEquals("Phone", json(call("calendar_list")).getJSONArray("calendars").getJSONObject(0).getString("name"))
    }

    @Test
    fun subagentDispatchRunsTasksInDependencyOrder() {
        val result = json(call("subagent_dispatch", """{"tasks": [{"taskId": "b", "instruction": "sum up", "dependsOn": ["a"]}, {"taskId": "a", "profileId": "planner", "instruction": "say alpha"}]}"""))
        val (b, a) = result.getJSONArray("tasks").let { it.getJSONObject(0) to it.getJSONObject(1) }
        assertEquals("planner" to "completed", a.getString("profileId") to a.getString("status"))
        // Task b ran after a, with a's result appended to its instruction (its model echoes it).
        assertTrue(b.getString("result"), b.getString("result").contains("say alpha"))
        assertEquals(true, result.getBoolean("success"))
        assertEquals("Error: Invalid arguments for subagent_dispatch: tasks is required", call("subagent_dispatch", """{"task": []}"""))
    }
}
