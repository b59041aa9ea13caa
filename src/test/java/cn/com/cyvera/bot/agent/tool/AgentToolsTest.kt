package cn.com.cyvera.bot.agent.tool

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.Phone
import cn.com.cyvera.bot.terminal.TerminalTestSupport
import cn.com.cyvera.bot.ui.channel.AccountChannel
import cn.com.cyvera.bot.ui.channel.AgentRuntimeChannel
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountCloudServer
import standin.LlmServer
import standin.RemoteMcpServer
import standin.StickerServer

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
    fun stop() {
        llm.stop()
        core("setRootAccessEnabled", "enabled" to false)
    }

    private fun core(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args)).result

    /** One turn calling the tool with the arguments; the tool's result as the model's answer reported it. */
    private fun call(tool: String, arguments: String = "{}"): String = turn("call $tool $arguments")

    private fun turn(text: String): String {
        val reply = dart.call(AgentRuntimeChannel.CHANNEL, "session/prompt", hashMapOf("conversationId" to conversationId, "text" to text), 60_000)
        assertEquals("completed", (reply.result as Map<*, *>)["status"])
        return lastAnswer()
    }

    private fun lastAnswer(): String {
        val messages = core("getConversationMessages", "conversationId" to conversationId, "mode" to "agent") as List<*>
        return ((messages.last() as Map<*, *>)["content"] as Map<*, *>)["text"].toString().removePrefix("The tool returned: ")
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
        val listed = json(call("file_list", """{"path": "/workspace/notes"}""")).getJSONArray("entries")
        assertEquals("/workspace/notes/plan.md", listed.getJSONObject(0).getString("path"))
        val match = json(call("file_search", """{"query": "MILK"}""")).getJSONArray("matches").getJSONObject(0)
        assertEquals(1 to "buy milk", match.getInt("line") to match.getString("text"))
        assertTrue(call("file_read", """{"path": "../outside.txt"}""").startsWith("Error: 路径超出工作区"))
    }

    @Test
    fun fileMoveOntoItselfWithOverwriteKeepsTheFile() {
        call("file_write", """{"path": "notes/plan.md", "content": "buy milk"}""")
        call("file_move", """{"sourcePath": "notes/plan.md", "targetPath": "notes/plan.md", "overwrite": true}""")
        assertTrue(call("file_read", """{"path": "notes/plan.md"}""").contains("buy milk"))
    }

    @Test
    fun theTerminalsWorkspaceIsTheFileToolsWorkspace() {
        TerminalTestSupport.install()
        call("file_write", """{"path": "notes/todo.txt", "content": "water the ferns"}""")
        assertTrue(call("terminal_execute", """{"command": "cat /workspace/notes/todo.txt; echo repot > /workspace/notes/done.txt"}""").contains("water the ferns"))
        assertTrue(call("file_read", """{"path": "notes/done.txt"}""").contains("repot"))
    }

    @Test
    fun contextTimeNowGivesTheDeviceClock() {
        val now = json(call("context_time_now"))
        assertTrue(Math.abs(now.getLong("epochMillis") - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun phoneActionsStartTheDialerTheSmsDraftAndTheCamera() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(false, json(call("phone_open_dialer", """{"phoneNumber": "10086"}""")).getBoolean("called"))
        val dial = app.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:10086", dial.action to dial.dataString)
        call("phone_compose_sms", """{"phoneNumber": "10086", "body": "on my way"}""")
        val sms = app.nextStartedActivity
        assertEquals(Triple(Intent.ACTION_SENDTO, "smsto:10086", "on my way"), Triple(sms.action, sms.dataString, sms.getStringExtra("sms_body")))
        call("phone_open_camera", """{"outputPath": "photos/fern.jpg"}""")
        val camera = app.nextStartedActivity
        assertEquals("content://cn.com.cyvera.bot.fileprovider/files/workspace/photos/fern.jpg", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString())
    }

    @Test
    fun screenInspectReadsTheScreenThroughTheAccessibilityService() {
        val service = Phone.enableAccessibility(dart.activity)
        try {
            val screen = json(call("phone_screen_inspect", """{"limit": 1}"""))
            assertEquals(dart.activity.packageName, screen.getString("packageName"))
            assertTrue(screen.toString(), screen.getInt("matchedNodes") > 0 && screen.getJSONArray("nodes").length() == 1)
        } finally {
            service.onDestroy()
        }
    }

    @Test
    fun personalContextCapabilitiesFollowTheGrants() {
        fun statuses() = json(call("context_capabilities")).getJSONArray("capabilities").let { list ->
            (0 until list.length()).associate { list.getJSONObject(it).getString("id") to list.getJSONObject(it).getString("status") }
        }
        val before = statuses()
        assertEquals(listOf(14, "granted", "denied"), listOf(before.size, before["environment"], before["location"]))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("granted", statuses()["location"])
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
        val instances = json(call("context_calendar_events", """{"startAt": "2030-05-04T00:00:00Z", "endAt": "2030-05-05T00:00:00Z"}""")).getJSONArray("items")
        assertEquals("Dentist", instances.getJSONObject(0).getString("title"))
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

    @Test
    fun privilegedActionRunsOnceTheUserAllowsItThroughTheHostsPermissionRequest() {
        core("setRootAccessEnabled", "enabled" to true)
        dart.call(AgentRuntimeChannel.EVENTS, "listen")
        val text = """call android_privileged_action {"action": "shell.exec", "arguments": {"command": "echo allowed"}}"""
        val reply = dart.send(AgentRuntimeChannel.CHANNEL, "session/prompt", hashMapOf("conversationId" to conversationId, "text" to text))
        var request: Map<*, *>? = null
        dart.waitFor(30_000) {
            request = dart.takeReceived().map { it.second.result as? Map<*, *> }.firstOrNull { it?.get("method") == "session/request_permission" } ?: request
            request != null
        }
        val params = request!!["params"] as Map<*, *>
        assertEquals("allow_once", ((params["options"] as List<*>)[0] as Map<*, *>)["optionId"])
        val answer = hashMapOf("requestId" to params["requestId"], "optionId" to "allow_once")
        assertEquals(true, (dart.call(AgentRuntimeChannel.CHANNEL, "session/permission_response", answer).result as Map<*, *>)["answered"])
        dart.waitFor(30_000) { reply() != null }
        assertEquals("allowed", json(lastAnswer()).getString("stdout").trim())
    }

    @Test
    fun memoryWrittenTodayIsFoundBySearch() {
        val entry = json(call("memory_write_daily", """{"text": "The user prefers oolong tea"}""")).getJSONObject("entry")
        val hit = json(call("memory_search", """{"query": "oolong tea"}""")).getJSONArray("hits").getJSONObject(0)
        assertEquals(entry.getString("id"), hit.getString("id"))
    }

    @Test
    fun scheduledTaskCreatedThenListed() {
        val created = json(call("schedule_task_create", """{"title": "News", "targetKind": "subagent", "subagentPrompt": "summarise the news", "scheduleType": "fixed_time", "fixedTime": "08:00", "repeatDaily": true}"""))
        val listed = json(call("schedule_task_list")).getJSONArray("tasks").getJSONObject(0)
        assertEquals(created.getString("taskId") to "summarise the news", listed.getString("taskId") to listed.getString("subagentPrompt"))
        assertTrue(call("schedule_task_create", """{"title": "x", "targetKind": "subagent", "subagentPrompt": "y", "scheduleType": "weekly", "repeatDaily": false}""").startsWith("Error: Invalid arguments"))
    }

    @Test
    fun alarmReminderCreatedAndListed() {
        val created = json(call("alarm_reminder_create", """{"title": "Stand up", "delayMinutes": 30}"""))
        assertEquals("exact_alarm", created.getString("mode"))
        val alarm = json(call("alarm_reminder_list")).getJSONArray("alarms").getJSONObject(0)
        assertEquals(created.getString("alarmId") to "Stand up", alarm.getString("alarmId") to alarm.getString("title"))
    }

    @Test
    fun stickerSearchSavesTheImageFromItsStandIn() {
        val stickers = StickerServer.start(0)
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putString("sticker_search_url", stickers.endpoint()).commit()
            val sticker = json(call("sticker_search", """{"keyword": "开心", "format": "gif"}"""))
            assertEquals("gif", sticker.getString("format"))
            val path = sticker.getString("renderMarkdown").substringAfter("(file://").removeSuffix(")")
            assertTrue(path, java.io.File(path).isFile)
            stickers.stop()
            assertEquals(false, json(call("sticker_search", """{"keyword": "鼓掌"}""")).getBoolean("available"))
        } finally {
            stickers.stop()
        }
    }

    @Test
    fun imageGenerateWritesThePlatformsImageToTheWorkspace() {
        val cloud = AccountCloudServer(0, null, null)
        try {
            OmniAccount.configure(RuntimeEnvironment.getApplication(), cloud.baseUrl(), OmniAccount.configuredCloudServiceAccessProvider())
            PlatformAiProvisioner.deactivate()
            fun account(method: String, vararg args: Pair<String, Any?>) = dart.call(AccountChannel.CHANNEL, method, hashMapOf(*args)).result
            val challenge = account("requestRegistrationCode", "email" to "art@example.com") as Map<*, *>
            account("registerAccount", "email" to "art@example.com", "password" to "correct horse", "verificationRequestId" to challenge["requestId"], "verificationCode" to cloud.lastCode("art@example.com"))
            account("login", "email" to "art@example.com", "password" to "correct horse")
            val result = json(call("image_generate", """{"prompt": "a red fox", "outputPath": "art/fox.png", "size": "1024x1536"}"""))
            assertEquals("/workspace/art/fox.png", result.getString("path"))
            val image = ImageIO.read(AgentWorkspaceManager(RuntimeEnvironment.getApplication()).resolvePath("art/fox.png"))
            assertEquals(1024 to 1536, image.width to image.height)
        } finally {
            cloud.stop()
        }
    }

    @Test
    fun contextPastItsThresholdIsCompactedIntoASummary() {
        assertEquals("SUCCESS", core("updateConversationPromptTokenThreshold", "conversationId" to conversationId, "promptTokenThreshold" to 300))
        val long = "tomatoes need sun ".repeat(25)
        turn(long + "first")
        turn(long + "second")
        val request = ((core("listRecentAiRequestLogs", "limit" to 1) as List<*>)[0] as Map<*, *>)["requestJson"].toString()
        // The first question went into the summary the compactor's model wrote; the rest is kept as it was.
        assertTrue(request, request.contains("[context_summary]\\n") && request.contains("sun first") && request.contains("sun second"))
        val messages = JSONObject(request).getJSONArray("messages").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        assertEquals(listOf("system", "assistant", "assistant", "user"), messages.map { it.getString("role") })
    }

    @Test
    fun theSystemPromptCarriesTheSoulAndLongTermMemory() {
        core("saveAgentSoulSetting", "content" to "You are Pip, a terse gardener.")
        core("saveWorkspaceMemory", "content" to "- The user grows basil")
        turn("hello")
        val request = JSONObject(((core("listRecentAiRequestLogs", "limit" to 1) as List<*>)[0] as Map<*, *>)["requestJson"].toString())
        val system = request.getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(system, system.startsWith("You are Pip, a terse gardener.") && system.contains("[long_term_memory]\n- The user grows basil"))
    }

    @Test
    fun pluginAndRemoteMcpToolsRunThroughTheRouter() {
        val server = RemoteMcpServer.start(0)
        try {
            core("saveRemoteMcpServer", "id" to "calc", "name" to "calc", "transport" to "streamable_http", "url" to "http://127.0.0.1:${RemoteMcpServer.port(server)}/mcp")
            assertEquals("42", call("mcp.calc.add", """{"a": 2, "b": 40}"""))
            assertTrue(call("mcp.calc.add", """{"a": "two", "b": 1}""").startsWith("Error: "))
        } finally {
            server.stop(0, 0)
        }
        assertTrue(json(call("plugin_list")).has("plugins"))
    }
}
