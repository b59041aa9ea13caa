package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.Browser
import cn.com.cyvera.bot.start.DartSide
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ChatGptAuthServer
import standin.LlmServer

@RunWith(RobolectricTestRunner::class)
class ChatGptOAuthChannelTest {
    private val dart = DartSide()
    private val profileId = (dart.call(
        AssistsCoreManager.CHANNEL, "saveModelProviderProfile",
        hashMapOf("name" to "ChatGPT", "baseUrl" to llm.baseUrl(), "sourceType" to "chatgpt_oauth", "wireApi" to "responses")
    ).result as Map<*, *>)["id"]

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(ChatGptOAuthChannel.CHANNEL, method, hashMapOf(*args))

    private fun start() = call("startChatGptLogin", "profileId" to profileId).result as Map<*, *>

    private fun account() = call("getChatGptAccount", "profileId" to profileId).result as Map<*, *>

    private fun chat() = dart.call(AssistsCoreManager.CHANNEL, "postLLMChat", hashMapOf("model" to "echo-1", "content" to "hello plan"))

    /** The attempt's status once it has left pending. */
    private fun settled(attemptId: Any?): Map<*, *> {
        repeat(500) {
            val status = call("getChatGptLoginStatus", "attemptId" to attemptId).result as Map<*, *>
            if (status["status"] != "pending") return status
            Thread.sleep(20)
        }
        error("the sign-in is still pending")
    }

    private fun signIn() = start().also { Browser.open(it["authUrl"] as String); settled(it["attemptId"]) }

    @Test
    fun startLoginGivesTheAttemptAndTheSignInPage() {
        val login = start()
        val url = (login["authUrl"] as String).toHttpUrl()
        assertEquals(auth.issuer() + "/api/accounts/authorize", url.toString().substringBefore('?'))
        assertEquals("S256", url.queryParameter("code_challenge_method"))
        assertEquals("127.0.0.1", url.queryParameter("redirect_uri")!!.toHttpUrl().host)
        assertEquals("pending", (call("getChatGptLoginStatus", "attemptId" to login["attemptId"]).result as Map<*, *>)["status"])
    }

    @Test
    fun browserSignInReachesTheLoopbackListenerAndCompletesTheLogin() {
        val login = start()
        val page = Browser.open(login["authUrl"] as String)
        assertEquals(200, page.status)
        assertEquals((login["authUrl"] as String).toHttpUrl().queryParameter("redirect_uri"), page.address)
        assertEquals("completed", settled(login["attemptId"])["status"])
    }

    @Test
    fun accountShowsTheSignedInUser() {
        assertEquals(false, account()["connected"])
        signIn()
        val account = account()
        assertEquals(true, account["connected"])
        assertEquals("me@example.com", account["email"])
        assertEquals(true, account["planEnabled"])
    }

    @Test
    fun chatGptProfileChatAnswersWithTheSignedInToken() {
        assertEquals("Please sign in with ChatGPT again.", chat().message)
        signIn()
        assertEquals("echo-1 heard \"hello plan\" (2 words)", chat().result)
    }

    @Test
    fun aStreamClosedBeforeTheResponseCompletedIsAnError() {
        signIn()
        // A provider whose event stream ends without any event.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { it.responseHeaders.add("Content-Type", "text/event-stream"); it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        dart.call(AssistsCoreManager.CHANNEL, "saveModelProviderProfile", hashMapOf("id" to profileId, "name" to "ChatGPT",
            "baseUrl" to "http://127.0.0.1:${empty.address.port}", "sourceType" to "chatgpt_oauth", "wireApi" to "responses"))
        val reply = chat()
        empty.stop(0)
        assertEquals(listOf("POST_LLM_CHAT_ERROR", "Responses stream closed before completion"), listOf(reply.code, reply.message))
    }

    @Test
    fun logoutRevokesTheToken() {
        signIn()
        val before = auth.activeRefreshTokens()
        assertEquals(mapOf("remoteRevocationConfirmed" to true), call("logoutChatGpt", "profileId" to profileId).result)
        assertEquals(before - 1, auth.activeRefreshTokens())
        assertEquals(true, account()["needsReauth"])
        assertEquals("POST_LLM_CHAT_ERROR", chat().code)
    }

    @Test
    fun cancelEndsAPendingLogin() {
        val login = start()
        assertEquals(null, call("cancelChatGptLogin", "attemptId" to login["attemptId"]).result)
        assertEquals("cancelled", settled(login["attemptId"])["status"])
        // The loopback listener is closed, so the browser's redirect finds nobody.
        assertThrows(IOException::class.java) { Browser.open(login["authUrl"] as String) }
    }

    @Test
    fun attemptIdMustBeGivenAndUnknownOnesAreNoLongerActive() {
        assertEquals("invalid_attempt", call("getChatGptLoginStatus", "attemptId" to " ").code)
        assertEquals("invalid_attempt", call("cancelChatGptLogin").code)
        assertEquals("This sign-in attempt is no longer active.", (call("getChatGptLoginStatus", "attemptId" to "gone").result as Map<*, *>)["error"])
        assertEquals("invalid_profile", call("startChatGptLogin", "profileId" to "no-such-profile").code)
    }

    companion object {
        lateinit var auth: ChatGptAuthServer
        lateinit var llm: LlmServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            auth = ChatGptAuthServer.start(0, "me@example.com")
            llm = LlmServer.start(0)
            System.setProperty(App.CHATGPT_ISSUER_SETTING, auth.issuer())
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            System.clearProperty(App.CHATGPT_ISSUER_SETTING)
            auth.stop()
            llm.stop()
        }
    }
}
