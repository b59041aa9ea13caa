package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime.SessionCommandResult
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime.SessionReadResult
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime.SessionStartResult
import cn.com.cyvera.bot.terminal.TerminalTestSupport
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TerminalToolHandlerTest {
    private val handler = TerminalToolHandler(RuntimeEnvironment.getApplication())

    @Before
    fun installTheTerminal() {
        TerminalTestSupport.install()
        TerminalTestSupport.bindSessionService()
    }

    private fun call(tool: String, vararg arguments: Pair<String, String>): Any =
        TerminalTestSupport.onWorker { handler.execute(tool, JsonObject(arguments.associate { it.first to JsonPrimitive(it.second) })) }

    @Test
    fun terminalExecuteRunsEchoAndLs() {
        val result = call("terminal_execute", "command" to "echo hello terminal; ls /", "executionMode" to "proot") as SessionCommandResult

        assertEquals(0, result.exitCode)
        val lines = result.output.lines()
        assertEquals("hello terminal", lines.first())
        assertTrue(lines.toString(), lines.containsAll(listOf("bin", "etc", "root", "tmp", "workspace")))
    }

    @Test
    fun aSessionKeepsItsShellAcrossCalls() {
        val started = call("terminal_session_start", "sessionName" to "build") as SessionStartResult
        assertEquals("/root", started.currentDirectory)

        call("terminal_session_exec", "sessionId" to started.sessionId, "command" to "cd /tmp && export GREETING=hi")
        val pwd = call("terminal_session_exec", "sessionId" to started.sessionId, "command" to "pwd; echo \$GREETING") as SessionCommandResult
        assertEquals(0, pwd.exitCode)
        assertEquals("/tmp\nhi", pwd.output)
        assertEquals("/tmp", pwd.currentDirectory)

        val read = call("terminal_session_read", "sessionId" to started.sessionId) as SessionReadResult
        assertFalse(read.commandRunning)
        assertTrue(read.transcript, read.transcript.endsWith("/tmp\nhi"))

        assertEquals(true, call("terminal_session_stop", "sessionId" to started.sessionId))
        val afterStop = call("terminal_session_exec", "sessionId" to started.sessionId, "command" to "pwd") as SessionCommandResult
        assertNotNull(afterStop.errorMessage)
    }

    @Test
    fun aSessionWithAFullTranscriptStillSeesACommandEnd() {
        val sessionId = (call("terminal_session_start") as SessionStartResult).sessionId
        call("terminal_session_exec", "sessionId" to sessionId, "command" to "printf '%0200d\\n' \$(seq 2100)")
        val next = call("terminal_session_exec", "sessionId" to sessionId, "command" to "echo hi") as SessionCommandResult
        assertEquals(false to 0, next.timedOut to next.exitCode)
    }

    @Test
    fun aFailingCommandReturnsItsExitCode() {
        val missing = call("terminal_execute", "command" to "ls /missing", "executionMode" to "proot") as SessionCommandResult
        assertEquals(1, missing.exitCode)
        assertFalse(missing.success)
        assertTrue(missing.output, missing.output.contains("/missing"))

        val sessionId = (call("terminal_session_start") as SessionStartResult).sessionId
        val failed = call("terminal_session_exec", "sessionId" to sessionId, "command" to "(exit 7)") as SessionCommandResult
        assertEquals(7, failed.exitCode)
        val next = call("terminal_session_exec", "sessionId" to sessionId, "command" to "echo still here") as SessionCommandResult
        assertEquals("still here", next.output)
    }
}
