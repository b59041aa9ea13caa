package cn.com.cyvera.bot.manager

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.agent.AgentAlarmToolService
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import cn.com.cyvera.bot.start.DartSide
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import standin.LlmServer

@RunWith(RobolectricTestRunner::class)
class WorkspaceChannelTest {
    private val dart = DartSide()
    private val app = App.getInstance()
    private var llm: LlmServer? = null

    @After
    fun stop() {
        llm?.stop()
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args))

    /** The LLM stand-in as the provider being edited (the scenes' fallback route). */
    private fun useLlmStandIn() {
        val server = LlmServer.start(0).also { llm = it }
        call(
            "saveModelProviderProfile", "name" to "Stand-in", "baseUrl" to server.baseUrl(), "apiKey" to "sk-test",
            "replaceApiKey" to true, "sourceType" to "custom", "protocolType" to "openai_compatible", "wireApi" to "chat_completions",
        )
    }

    private fun zip(name: String, vararg entries: Pair<String, String>) = File(app.cacheDir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (path, text) -> out.putNextEntry(ZipEntry(path)); out.write(text.toByteArray()); out.closeEntry() }
        }
    }

    @Test
    fun soulAndChatPromptAreSavedAndRead() {
        assertTrue((call("getSoul").result as String).contains("Leila"))
        assertEquals(mapOf("content" to "# SOUL\n\nCalm and brief.\n"), call("saveAgentSoulSetting", "content" to "# SOUL\n\nCalm and brief.  \n\n").result)
        assertEquals("# SOUL\n\nCalm and brief.\n", call("getSoul").result)
        assertEquals(mapOf("content" to "Answer in haiku.\n"), call("saveChatPromptSetting", "content" to "Answer in haiku.").result)
        assertEquals("Answer in haiku.\n", call("getChatPrompt").result)
    }

    @Test
    fun longTermMemoryIsWrittenAndRead() {
        assertTrue((call("getLongTermMemory").result as String).startsWith("# MEMORY"))
        val text = "# MEMORY\n\n## Long-Term Memory\n- Prefers tea over coffee\n"
        assertEquals(mapOf("content" to text), call("saveWorkspaceMemory", "content" to text).result)
        assertEquals(text, call("getLongTermMemory").result)
    }

    @Test
    fun skillZipIsInstalledListedDisabledAndDeleted() {
        val skill = zip("weather.zip", "weather/SKILL.md" to "---\nname: weather\ndescription: Daily forecast\n---\nUse the forecast API.", "weather/scripts/run.sh" to "echo hi")
        val installed = call("installAgentSkill", "path" to skill.path).result as Map<*, *>
        assertEquals(listOf("weather", "Daily forecast", true, true, "/workspace/.omnibot/skills/weather"),
            listOf(installed["id"], installed["description"], installed["enabled"], installed["hasScripts"], installed["shellPath"]))
        assertEquals(listOf("weather"), (call("agentSkillList").result as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(false, (call("setAgentSkillEnabled", "skillId" to "weather", "enabled" to false).result as Map<*, *>)["enabled"])
        assertEquals(false, ((call("agentSkillList").result as List<*>).single() as Map<*, *>)["enabled"])
        assertEquals(mapOf("deleted" to true, "id" to "weather"), call("deleteAgentSkill", "skillId" to "weather").result)
        assertEquals(emptyList<Any>(), call("agentSkillList").result)

        val escaping = zip("evil.zip", "../escape/SKILL.md" to "---\nname: evil\n---\n")
        val refused = call("installAgentSkill", "path" to escaping.path)
        assertEquals(listOf("INSTALL_AGENT_SKILL_ERROR", "压缩包包含越界路径"), listOf(refused.code, refused.message))
        assertEquals(emptyList<Any>(), call("agentSkillList").result)
    }

    @Test
    fun scheduledTaskSetsItsAlarmRunsAnAgentTurnWhenItFiresAndIsDeleted() {
        useLlmStandIn()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val task = call(
            "upsertWorkspaceScheduledTask",
            "task" to hashMapOf("taskId" to "t1", "title" to "Morning news", "subagentPrompt" to "Summarise the news",
                "scheduleType" to "fixed_time", "fixedTime" to "07:30", "repeatDaily" to true),
        ).result as Map<*, *>
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(task["nextRunAtMillis"], alarm.triggerAtTime)

        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        var texts = emptyList<Any?>()
        dart.waitFor(20_000) {
            val created = (call("getConversations").result as List<*>).map { it as Map<*, *> }.firstOrNull { it["scheduledTaskId"] == "t1" }
            texts = created?.let { conversation ->
                (call("getConversationMessages", "conversationId" to conversation["id"], "mode" to "agent").result as List<*>)
                    .map { ((it as Map<*, *>)["content"] as Map<*, *>)["text"] }
            }.orEmpty()
            texts.size == 2
        }
        assertEquals(listOf("Summarise the news", "deepseek-chat heard \"Summarise the news\" (3 words)"), texts)

        assertEquals(true, call("deleteWorkspaceScheduledTask", "taskId" to "t1").result)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        assertEquals("DELETE_TASK_FAILED", call("deleteWorkspaceScheduledTask", "taskId" to "t1").code)
    }

    @Test
    fun memoryRollupRunsNowAndReportsItsStatus() {
        useLlmStandIn()
        WorkspaceMemoryService(app, AgentWorkspaceManager(app)).appendDailyMemory("Is allergic to peanuts")
        val run = call("runWorkspaceMemoryRollupNow").result as Map<*, *>
        assertTrue(run["summary"].toString(), run["summary"].toString().contains("1"))
        assertTrue((call("getLongTermMemory").result as String).contains("- Is allergic to peanuts"))
        val status = call("getWorkspaceMemoryRollupStatus").result as Map<*, *>
        assertEquals(listOf(false, run["summary"]), listOf(status["enabled"], status["lastRunSummary"]))
        assertTrue(status["lastRunAtMillis"] is Long)
    }

    @Test
    fun memorySearchFallsBackToWordsWhenTheEmbeddingEndpointIsDown() {
        val profile = call("saveModelProviderProfile", "name" to "Offline", "baseUrl" to "http://127.0.0.1:1/v1", "apiKey" to "sk-test", "replaceApiKey" to true).result as Map<*, *>
        call("saveWorkspaceMemoryEmbeddingConfig", "enabled" to true, "providerId" to profile["id"], "modelId" to "embed-1")
        val memory = WorkspaceMemoryService(app, AgentWorkspaceManager(app))
        memory.appendDailyMemory("Is allergic to peanuts")
        val found = runBlocking { memory.search("peanuts") }
        assertEquals(listOf(true, listOf("Is allergic to peanuts")), listOf(found.fallbackLexical, found.hits.map { it.text }))
    }

    @Test
    fun memoryGreetingComesFromTheModel() {
        useLlmStandIn()
        val greeting = call("generateMemoryGreeting", "records" to arrayListOf(hashMapOf("date" to "2025-01-02", "content" to "Finished the marathon"))).result as String
        assertTrue(greeting, greeting.startsWith("deepseek-chat heard") && greeting.contains("Finished the marathon"))
    }

    @Test
    fun rollupAlarmRollsUpYesterdayAndSetsTheNextOne() {
        useLlmStandIn()
        val memory = WorkspaceMemoryService(app, AgentWorkspaceManager(app))
        memory.appendDailyMemory("Works night shifts", java.time.LocalDateTime.now().minusDays(1))
        call("setWorkspaceMemoryRollupEnabled", "enabled" to true)
        app.sendBroadcast(Intent("cn.com.cyvera.bot.agent.ACTION_WORKSPACE_MEMORY_ROLLUP").setPackage(app.packageName))
        dart.waitFor(10_000) { memory.getRollupStatusForUi().lastRunAtMillis != null }
        assertTrue(memory.readLongTermMemory().contains("- Works night shifts"))
        assertTrue(((call("getWorkspaceMemoryRollupStatus").result as Map<*, *>)["nextRunAtMillis"] as Long) > System.currentTimeMillis())
    }

    @Test
    fun exactRemindersWaitForThePermissionAndAreSetOnceItIsGranted() {
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val reminder = AgentAlarmToolService(app).createExactReminder("Stretch", System.currentTimeMillis() + 3_600_000)
        fun statuses() = (call("listAgentExactAlarms").result as List<*>).map { (it as Map<*, *>)["status"] }
        assertEquals(listOf("pending_permission"), statuses())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("scheduled"), statuses())
        assertEquals(reminder.triggerAtMillis, alarms.nextAlarmClock?.triggerTime)
    }

    @Test
    fun reminderOverlayCountsDownThenAsksDartToRunTheTask() {
        val show = arrayOf("showScheduledTaskReminder", "taskId", "tea", "durationSeconds")
        assertEquals("OVERLAY_NOT_READY", call(show[0], show[1] to show[2], show[3] to 2).code)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("SUCCESS", call(show[0], show[1] to show[2], show[3] to 2).result)
        dart.takeReceived()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val sent = dart.takeReceived().map { it.second.result }
        assertEquals(listOf(mapOf("method" to "onScheduledTaskExecuteNow", "arguments" to mapOf("taskId" to "tea"))), sent)
        assertEquals("SUCCESS", call("hideScheduledTaskReminder").result)
    }
}
