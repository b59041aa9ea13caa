package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.account.AiAccessMode
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.http.OkHttpManager
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.start.DartSide
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountCloudServer

@RunWith(RobolectricTestRunner::class)
class AccountChannelTest {
    private val dart = DartSide()
    private val ch = AccountChannel.CHANNEL

    private fun call(method: String, vararg args: Pair<String, Any?>) = dart.call(ch, method, hashMapOf(*args))

    /** Registers email with a code the stand-in e-mailed, and signs in. */
    private fun signUp(email: String, password: String = "correct horse") {
        val challenge = call("requestRegistrationCode", "email" to email).result as Map<*, *>
        call(
            "registerAccount", "email" to email, "password" to password,
            "verificationRequestId" to challenge["requestId"], "verificationCode" to cloud.lastCode(email),
        )
        call("login", "email" to email, "password" to password)
    }

    /** One platform AI request with the app's session token, as the platform route makes it. */
    private fun usePlatform(model: String) {
        val token = OmniAccount.repository().tokenStore.read()!!.accessToken
        val body = """{"model":"$model","messages":[{"role":"user","content":"hello cloud"}]}"""
        OkHttpManager.client.newCall(
            Request.Builder().url(cloud.baseUrl() + "/v1/platform/chat/completions")
                .header("Authorization", "Bearer $token").post(body.toRequestBody()).build()
        ).execute().close()
    }

    @Test
    fun registersWithTheEmailedCode() {
        val challenge = call("requestRegistrationCode", "email" to "reg@example.com").result as Map<*, *>
        assertEquals(600, challenge["expiresInSeconds"])
        val args = arrayOf("email" to "reg@example.com", "password" to "correct horse", "verificationRequestId" to challenge["requestId"])

        assertEquals("invalid_verification_code", call("registerAccount", *args, "verificationCode" to "000000x").code)
        val user = call("registerAccount", *args, "verificationCode" to cloud.lastCode("reg@example.com")).result as Map<*, *>
        assertEquals("reg@example.com", user["email"])
        assertEquals("INVALID_ARGUMENT", call("registerAccount", *args, "verificationCode" to " ").code)
    }

    @Test
    fun listsSessionsAndRevokesTheOthers() {
        signUp("sessions@example.com")
        call("login", "email" to "sessions@example.com", "password" to "correct horse")

        val sessions = call("listSessions").result as List<*>
        assertEquals(listOf(false, true), sessions.map { (it as Map<*, *>)["current"] })
        assertNull(call("revokeSession", "sessionId" to (sessions[0] as Map<*, *>)["id"]).result)
        assertEquals(listOf(true), (call("listSessions").result as List<*>).map { (it as Map<*, *>)["current"] })

        call("login", "email" to "sessions@example.com", "password" to "correct horse")
        assertEquals(mapOf("revoked" to 1), call("revokeOtherSessions").result)
        assertEquals(listOf(true), (call("listSessions").result as List<*>).map { (it as Map<*, *>)["current"] })
    }

    @Test
    fun listsUsageWithinTheLimitRange() {
        signUp("usage@example.com")
        usePlatform("omni-small")

        assertEquals("INVALID_ARGUMENT", call("listUsage", "limit" to 0).code)
        assertEquals("limit must be between 1 and 100", call("listUsage", "limit" to 101).message)
        val usage = call("listUsage", "limit" to 5).result as List<*>
        assertEquals("omni-small", (usage.single() as Map<*, *>)["model"])
    }

    @Test
    fun usageStatisticsByPeriod() {
        signUp("stats@example.com")
        usePlatform("omni-small")

        val day = call("getUsageStatistics", "period" to "day").result as Map<*, *>
        assertEquals(1.0, day["requests"])
        assertEquals("INVALID_ARGUMENT", call("getUsageStatistics", "period" to "year").code)
    }

    @Test
    fun changesThePassword() {
        signUp("change@example.com")

        assertEquals("wrong_password", call("changePassword", "currentPassword" to "nope nope", "newPassword" to "battery staple").code)
        assertNull(call("changePassword", "currentPassword" to "correct horse", "newPassword" to "battery staple").result)
        assertEquals("invalid_credentials", call("login", "email" to "change@example.com", "password" to "correct horse").code)
        assertEquals("change@example.com", (call("login", "email" to "change@example.com", "password" to "battery staple").result as Map<*, *>)["email"])
    }

    @Test
    fun resetsThePasswordWithTheEmailedCode() {
        signUp("reset@example.com")
        val challenge = call("requestPasswordResetCode", "email" to "reset@example.com").result as Map<*, *>

        val reply = call(
            "resetPassword", "email" to "reset@example.com", "newPassword" to "new secret 1",
            "verificationRequestId" to challenge["requestId"], "verificationCode" to cloud.lastCode("reset@example.com"),
        )
        assertTrue(reply.toString(), !reply.isError)
        assertEquals("reset@example.com", (call("login", "email" to "reset@example.com", "password" to "new secret 1").result as Map<*, *>)["email"])
    }

    @Test
    fun submitsFeedbackButNotBlankContent() {
        signUp("feedback@example.com")

        val blank = call("submitFeedback", "content" to "   ")
        assertEquals("INVALID_ARGUMENT" to "请填写反馈内容", blank.code to blank.message)
        val sent = call("submitFeedback", "content" to "Works well", "contact" to "me").result as Map<*, *>
        assertTrue(sent["id"].toString().isNotEmpty())
    }

    @Test
    fun deletesTheAccountAndDropsThePlatformRoute() {
        signUp("delete@example.com")
        runBlocking { App.getInstance().checkAppUpdateAndAccount() }
        assertEquals(AiAccessMode.PLATFORM, PlatformAiProvisioner.settings?.mode)

        assertEquals("wrong_password", call("deleteAccount", "currentPassword" to "nope nope").code)
        assertNull(call("deleteAccount", "currentPassword" to "correct horse").result)
        assertNull(PlatformAiProvisioner.settings)
        assertFalse(OmniAccount.repository().isSignedIn())
        assertEquals("invalid_credentials", call("login", "email" to "delete@example.com", "password" to "correct horse").code)
    }

    @Test
    fun logsOut() {
        signUp("logout@example.com")

        assertNull(call("logout").result)
        assertEquals("NOT_AUTHENTICATED", call("listSessions").code)
    }

    @Test
    fun startUpCheckSyncsThePlatformRouteOfASignedInAccount() {
        signUp("startup@example.com")
        runBlocking { App.getInstance().checkAppUpdateAndAccount() }
        val access = OmniAccount.currentAiRequestAccess()
        assertTrue(access.usesPlatform)
        assertEquals(cloud.baseUrl() + "/v1/platform", access.platformGatewayUrl)
    }

    companion object {
        lateinit var cloud: AccountCloudServer

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            cloud = AccountCloudServer(0, null, null)
            System.setProperty(App.CLOUD_URL_SETTING, cloud.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() {
            System.clearProperty(App.CLOUD_URL_SETTING)
            cloud.stop()
        }
    }
}
