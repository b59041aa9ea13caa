package cn.com.cyvera.bot.agent.runtime

import android.app.NotificationManager
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.notifications.NaNotificationOpenActivity
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.ui.channel.AccountChannel
import cn.com.cyvera.bot.ui.channel.AgentRuntimeChannel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountCloudServer
import standin.NaCloudServer

/** The cloud agent against the Na service stand-in, reached as the development service its settings name. */
@RunWith(RobolectricTestRunner::class)
class NaCloudAgentTest {
    private val cloud = NaCloudServer(0, "dev-token", 20)
    private val dart: DartSide
    private val app get() = RuntimeEnvironment.getApplication()

    init {
        AgentRuntimeManager.INSTANCE = null
        dart = DartSide()
        connect("dev-token")
    }

    @After
    fun stop() {
        AgentRuntimeManager.INSTANCE?.naCloudRuntime?.stopAndMarkDisconnected()
        cloud.stop()
    }

    private fun connect(token: String) = app.getSharedPreferences(NaCloudRuntime.SETTINGS, 0).edit()
        .putString(NaCloudRuntime.KEY_BASE_URL, cloud.baseUrl()).putString(NaCloudRuntime.KEY_DEVELOPMENT_TOKEN, token).commit()

    private fun runtime(method: String, vararg args: Pair<String, Any?>) =
        dart.call(AgentRuntimeChannel.CHANNEL, method, hashMapOf("agentId" to "na-cloud", *args), 60_000)

    private fun prompt(vararg args: Pair<String, Any?>) = runtime("session/prompt", *args).result as Map<*, *>

    private fun messages(conversationId: Any?) =
        (dart.call(AssistsCoreManager.CHANNEL, "getConversationMessages", hashMapOf("conversationId" to conversationId, "mode" to "agent")).result as List<*>)
            .map { (it as Map<*, *>)["content"].let { content -> (content as Map<*, *>)["text"] } }

    /** What another client of the same service does: its own calls on the cloud API. */
    private fun cloudCall(method: String, path: String, body: String? = null): String =
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + path).header("Authorization", "Bearer dev-token")
                .method(method, body?.toRequestBody()).build()
        ).execute().use { it.body.string() }

    @Test
    fun sendsAMessageAndStreamsTheRunsEventsAndAnswer() {
        dart.call(AgentRuntimeChannel.EVENTS, "listen")
        val turn = prompt("text" to "hello cloud", "title" to "Cloud chat")
        assertEquals("completed", turn["status"])
        val events = dart.takeReceived().map { it.second.result as Map<*, *> }
        assertEquals("turn/started", events.first()["method"])
        assertEquals("turn/completed", events.last()["method"])
        val chunks = events.filter { it["method"] == "session/update" }.map { (it["params"] as Map<*, *>)["update"] as Map<*, *> }
            .filter { it["sessionUpdate"] == "agent_message_chunk" }.joinToString("") { (it["content"] as Map<*, *>)["text"].toString() }
        assertEquals("Na heard \"hello cloud\" (2 words).", chunks)
        assertEquals(listOf("hello cloud", chunks), messages(turn["conversationId"]))
    }

    @Test
    fun syncsTheCloudHistoryIntoLocalConversations() {
        cloudCall("POST", "/api/conversations", """{"title":"From the web"}""")
        cloudCall("POST", "/api/conversations/c1/messages", """{"text":"written elsewhere","clientMessageId":"web:1"}""")
        dart.waitFor(10_000) { cloudCall("GET", "/api/runs/r1").contains("\"completed\"") }
        val sessions = (runtime("session/list").result as Map<*, *>)["sessions"] as List<*>
        val synced = sessions.single() as Map<*, *>
        assertEquals("From the web", synced["title"])
        val loaded = runtime("session/load", "sessionId" to synced["sessionId"]).result as Map<*, *>
        assertEquals(synced["conversationId"], loaded["conversationId"])
        assertEquals(listOf("written elsewhere", "Na heard \"written elsewhere\" (2 words)."), messages(loaded["conversationId"]))
    }

    @Test
    fun aRateLimitedMessageIsSentAgain() {
        val first = prompt("text" to "one")
        val second = prompt("conversationId" to first["conversationId"], "text" to "two")
        assertEquals("completed", second["status"])
        assertEquals(1, cloud.statusCounts()[429])
    }

    @Test
    fun aRefusedTokenGivesTheAuthenticationError() {
        connect("wrong-token")
        val reply = runtime("session/prompt", "text" to "hello")
        assertEquals("AGENT_RUNTIME_ERROR", reply.code)
        assertEquals(naRuntimeFailureMessage("na_authentication_required"), reply.message)
    }

    @Test
    fun receivesANotificationAndOpensIt() {
        val email = "na@example.com"
        val challenge = dart.call(AccountChannel.CHANNEL, "requestRegistrationCode", hashMapOf("email" to email)).result as Map<*, *>
        dart.call(
            AccountChannel.CHANNEL, "registerAccount",
            hashMapOf("email" to email, "password" to "correct horse", "verificationRequestId" to challenge["requestId"], "verificationCode" to account.lastCode(email)),
        )
        dart.call(AccountChannel.CHANNEL, "login", hashMapOf("email" to email, "password" to "correct horse"))
        assertEquals(true, (runtime("notifications/enable").result as Map<*, *>)["enabled"])
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val turn = prompt("text" to "notify me", "title" to "Reminders")
        val sync = runtime("notifications/sync", "waitMs" to 5_000).result as Map<*, *>
        assertEquals(1, sync["delivered"])
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val posted = manager.activeNotifications.single { it.tag.startsWith("na-message:") }
        assertEquals("Reminders", posted.notification.extras.getString("android.title"))
        val tap = shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals(turn["conversationId"], tap.getLongExtra("conversationId", 0L))
        val opened = Robolectric.buildActivity(NaNotificationOpenActivity::class.java, tap).setup().get()
        dart.waitFor(5_000) { opened.isFinishing }
        assertTrue(opened.isFinishing)
    }

    companion object {
        lateinit var account: AccountCloudServer

        @BeforeClass
        @JvmStatic
        fun startAccountCloud() {
            account = AccountCloudServer(0, null, null)
            System.setProperty(App.CLOUD_URL_SETTING, account.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopAccountCloud() {
            System.clearProperty(App.CLOUD_URL_SETTING)
            account.stop()
        }
    }
}
