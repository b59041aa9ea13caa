package cn.com.cyvera.bot.agent.tool.handlers

import android.os.Looper
import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.baselib.privileged.PrivilegedResult
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSessionPromptResult
import cn.com.cyvera.bot.agent.tool.handlers.PrivilegedToolHandler.Companion.ACTION
import cn.com.cyvera.bot.agent.tool.handlers.PrivilegedToolHandler.Companion.SESSION_EXEC
import cn.com.cyvera.bot.agent.tool.handlers.PrivilegedToolHandler.Companion.SESSION_START
import cn.com.cyvera.bot.agent.tool.handlers.PrivilegedToolHandler.Companion.SESSION_STOP
import cn.com.cyvera.bot.start.DartSide
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.server.ShizukuService

/** Root runs through the su stand-in (stubs/device/bin, on the tests' PATH), Shizuku through its server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrivilegedToolHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val handler = PrivilegedToolHandler(context)

    /** The user's answers: each prompt's details, and whether it is allowed. */
    private class Prompt(private val allow: Boolean) : XiaowanAgentSessionPromptResult {
        val asked = mutableListOf<String>()
        override suspend fun requestPermission(title: String, reason: String, details: String) = allow.also { asked += details }
    }

    private fun root(enabled: Boolean) = runBlocking { PrivilegedCapabilityManager.get(context).root.setEnabled(enabled) }

    private fun tool(name: String, arguments: String, prompt: Prompt = Prompt(true)): PrivilegedResult = runBlocking {
        handler.execute(name, Json.parseToJsonElement(arguments).jsonObject, "conversation-1", "acp-1", prompt)
    }

    private fun shell(command: String, prompt: Prompt = Prompt(true)) =
        tool(ACTION, """{"action":"shell.exec","arguments":{"command":"$command"}}""", prompt)

    /** The capability manager is one per process, so each test leaves root off and Shizuku stopped. */
    @After
    fun reset() {
        ShizukuService.stop()
        shadowOf(Looper.getMainLooper()).idle()
        root(false)
    }

    @Test
    fun rootIsEnabledAndTheStatusReadOverTheMainChannel() {
        val dart = DartSide()
        val root = dart.call("cn.com.cyvera.bot/assists_core", "setRootAccessEnabled", hashMapOf("enabled" to true))
        assertEquals(mapOf("enabled" to true, "status" to "GRANTED", "granted" to true), root.result)
        assertEquals(root.result, dart.call("cn.com.cyvera.bot/assists_core", "requestRootAccess").result)
        val status = dart.call("cn.com.cyvera.bot/assists_core", "getPrivilegedStatus").result as Map<*, *>
        assertEquals("ROOT", status["provider"])
        assertTrue("shell.exec" in status["availableActions"] as List<*>)
    }

    @Test
    fun shellExecReturnsStdoutAndExitCode() {
        root(true)
        val result = shell("id")
        assertEquals("ok", result.code)
        assertEquals(0, result.exitCode)
        assertTrue(result.stdout, result.stdout.startsWith("uid="))
        assertEquals(PrivilegedProvider.ROOT, result.provider)
    }

    @Test
    fun anActionNeedingConfirmationRunsOnlyAfterApproval() {
        root(true)
        val file = File(context.cacheDir, "confirmed-${UUID.randomUUID()}")
        val declined = Prompt(false)
        val refused = shell("touch ${file.absolutePath}", declined)
        assertEquals("confirmation_required", refused.code)
        assertTrue(refused.requiresConfirmation)
        assertEquals(listOf("touch ${file.absolutePath}"), declined.asked)
        assertFalse(file.exists())

        assertEquals("ok", shell("touch ${file.absolutePath}").code)
        assertTrue(file.exists())
    }

    @Test
    fun settingsArePutAndRead() {
        root(true)
        val value = UUID.randomUUID().toString()
        val setting = """"namespace":"system","key":"omni_test_setting""""
        val put = tool(ACTION, """{"action":"settings_control.put","arguments":{$setting,"value":"$value"}}""")
        assertEquals("ok", put.code)
        assertEquals("true", put.data["verified"])
        val get = tool(ACTION, """{"action":"settings_control.get","arguments":{$setting}}""")
        assertEquals(value, get.data["value"])
    }

    /** A persistent shell keeps its variables and directory between commands, and is gone once stopped. */
    private fun sessionKeepsStateAndStops(provider: PrivilegedProvider) {
        val start = tool(SESSION_START, """{"sessionName":"work","workingDirectory":"/tmp"}""")
        assertEquals(provider, start.provider)
        val id = start.data.getValue("sessionId")
        assertEquals("ok", tool(SESSION_EXEC, """{"sessionId":"$id","command":"X=41; cd /"}""").code)
        assertEquals("42 /\n", tool(SESSION_EXEC, """{"sessionId":"$id","command":"echo $((X+1)) $(pwd)"}""").stdout)
        assertEquals("ok", tool(SESSION_STOP, """{"sessionId":"$id"}""").code)
        assertEquals("session_not_found", tool(SESSION_EXEC, """{"sessionId":"$id","command":"true"}""").code)
    }

    @Test
    fun aRootSessionKeepsStateAcrossExecAndStops() {
        root(true)
        sessionKeepsStateAndStops(PrivilegedProvider.ROOT)
    }

    @Test
    fun theSameRunsThroughTheShizukuUserService() {
        ShizukuService.start(context, "shell")
        shadowOf(Looper.getMainLooper()).idle()
        val result = shell("id")
        assertEquals(PrivilegedProvider.SHIZUKU, result.provider)
        assertEquals(0, result.exitCode)
        assertTrue(result.stdout, result.stdout.startsWith("uid="))
        sessionKeepsStateAndStops(PrivilegedProvider.SHIZUKU)
    }

    @Test
    fun withoutABackendNothingRunsAndTheResultSaysSo() {
        val result = shell("id")
        assertFalse(result.success)
        assertEquals("permission_denied", result.code)
        assertEquals(PrivilegedProvider.NONE, result.provider)
        assertEquals("", result.stdout)
    }
}
