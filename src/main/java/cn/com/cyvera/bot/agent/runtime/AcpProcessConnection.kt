/*
 * Runs an ACP agent as a long-lived shell process through TerminalManager and wires its stdio to
 * the protocol transport. start launches the command and spawns three coroutines: one routes
 * stdout lines, one keeps a bounded stderr tail for diagnostics, and one waits for exit, completes
 * exitSignal and fails the input channel. Every outgoing line, whether from the transport, raw
 * sends or extension replies, passes through writeLine under one mutex. close kills the process
 * tree found in /proc by the launch command, then replaces the input channel, flow and exit signal
 * so that start can run again.
 */
package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import com.agentclientprotocol.transport.BaseTransport
import com.agentclientprotocol.transport.StdioTransport
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.terminal.runtime.TerminalDistribution
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal class AcpProcessConnection(
    private val context: Context,
    private val scope: CoroutineScope,
    private val profile: AcpAgentProfile,
    private val distribution: TerminalDistribution.Spec,
    private val environment: Map<String, String>,
    private val onExtensionRequest: ExtensionRequestHandler,
    internal val onExtensionNotification: ExtensionNotificationHandler
) : AcpRuntimeConnection {
    /**
     * Unlimited capacity means a send on an open channel never suspends; the wait job closes it
     * with an error when the process exits, and close replaces it.
     */
    internal var inputChannel = Channel<String>(Channel.UNLIMITED)
        private set
    /**
     * Agents without an official runtime adapter fall back to the standard one.
     */
    private val harnessAdapter = profile.officialRuntime?.harnessAdapter ?: AcpHarnessAdapters.standard
    /**
     * Keeps each line's write, newline and flush together when the transport, raw sends and
     * extension replies write at the same time.
     */
    private val writeMutex = Mutex()
    private val stderrLock = Any()
    /**
     * Guarded by stderrLock because the stderr reader appends on an IO thread while
     * diagnosticSummary reads from callers.
     */
    private val stderrTail = ArrayDeque<String>()

    /**
     * A consumeAsFlow flow can be collected only once, so close replaces it together with the
     * channel.
     */
    private var input: Flow<String> = inputChannel.consumeAsFlow()
    override var exitSignal: CompletableDeferred<Int?> = CompletableDeferred()
        private set
    override fun isRunning(): Boolean = process?.isAlive == true

    private var process: Process? = null
    private var writer: OutputStreamWriter? = null
    private var readerJob: Job? = null
    private var stderrJob: Job? = null
    private var waitJob: Job? = null
    /**
     * Volatile because reader coroutines on other threads read it to ignore stream failures caused
     * by teardown.
     */
    @Volatile
    private var closing = false
    /** The shell line that start launched; close finds this connection's processes by it alone. */
    private var launchCommand = ""

    override suspend fun start() {
        // A second start while the process is alive does nothing, so no second process or
        // duplicate jobs are created.
        if (isRunning()) return
        closing = false
        // Each part goes through shellQuote; the npm global bin is put first on PATH, and exec
        // makes the shell replace itself with the agent.
        val command =
            buildString {
                append("cd ").append(shellQuote("/workspace"))
                append(" && PATH=\"/root/.npm-global/bin:${'$'}PATH\"; export PATH; exec ")
                append(shellQuote(profile.command))
                profile.arguments.forEach { argument ->
                    append(' ').append(shellQuote(argument))
                }
            }
        // close matches every /proc cmdline against this exact string, so it must hold the full
        // command.
        launchCommand = command
        android.util.Log.i(
            "LocalAcpRuntime",
            "Launching ACP process profile=${profile.id} command=$command"
        )
        val startedProcess =
            TerminalManager.getInstance(context).startLongLivedProcess(
                command,
                "acp-agent-${profile.id}",
                environment,
                false,
                distribution
            )
        process = startedProcess
        android.util.Log.i(
            "LocalAcpRuntime",
            "Launched ACP process profile=${profile.id} alive=${startedProcess.isAlive}"
        )
        writer = startedProcess.outputStream.writer(Charsets.UTF_8)
        readerJob =
            scope.launch {
                try {
                    // Each line sent here is one protocol message.
                    // Each line goes through the agent's harness adapter; extension messages go to
                    // their handlers, the rest to the transport.
                    val router = DropWhileCollector(harnessAdapter, this@AcpProcessConnection, scope, 3)
                    // useLines closes the reader and ends the loop when the agent closes stdout.
                    startedProcess.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line -> router.emit(line) }
                    }
                } catch (error: IOException) {
                    // Only a stdout failure passes true, because losing stdout breaks the protocol
                    // stream.
                    handleStreamReadFailure("stdout", error, startedProcess, true)
                }
            }
        stderrJob =
            scope.launch(Dispatchers.IO) {
                try {
                    startedProcess.errorStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line -> appendDiagnostic(line) }
                    }
                } catch (error: IOException) {
                    handleStreamReadFailure("stderr", error, startedProcess, false)
                }
            }
        waitJob =
            scope.launch(Dispatchers.IO) {
                // A failed or interrupted waitFor yields null, so exitSignal then completes with
                // null instead of a code.
                val exitCode = runCatching { startedProcess.waitFor() }.getOrNull()
                exitSignal.complete(exitCode)
                // close clears process before cancelling this job, so an exit during close or a
                // stale job from an earlier start does not fail the current channel.
                if (process === startedProcess) {
                    process = null
                    // Closing with an exception makes the transport's input flow fail with this
                    // message rather than end normally.
                    inputChannel.close(
                        IllegalStateException(
                            "ACP agent ${profile.name} exited with code $exitCode."
                        )
                    )
                }
            }
    }

    /**
     * The transport captures the current input flow, so a transport built before close keeps
     * reading the old, closed flow.
     */
    override fun createTransport(scope: CoroutineScope): BaseTransport {
        return StdioTransport(
            scope,
            Dispatchers.IO,
            input,
            ::writeLine,
            "omnibot-acp-${profile.id}"
        )
    }

    override suspend fun sendRawMessage(message: String) {
        writeLine(message)
    }

    override fun diagnosticSummary(): String {
        val tail = synchronized(stderrLock) { stderrTail.joinToString(separator = "\n").trim() }
        if (tail.isBlank()) return ""
        // appendDiagnostic caps the lines at 6000 chars, but joining adds newlines: 60 lines
        // totalling 6000 chars join to 6059, and takeLast drops the first 59.
        return "Adapter stderr: ${tail.takeLast(MAX_STDERR_CHARS)}"
    }

    /**
     * With exit code 1 and stderr "boom", this gives "ACP process exited before initialize
     * completed with code 1. Adapter stderr: boom".
     */
    override fun exitDescription(exitCode: Int?): String =
        buildString {
            append("ACP process exited before initialize completed")
            if (exitCode != null) {
                append(" with code ").append(exitCode)
            }
            val tail = diagnosticSummary()
            if (tail.isNotBlank()) {
                append(". ").append(tail)
            }
        }

    override suspend fun close() {
        // Set first so that stream errors raised by the teardown below are ignored.
        closing = true
        val startedProcess = process
        // Collected before any kill, while the root process still exists, because children are
        // found only through their parent links.
        val managedDescendants = collectManagedProcessIds(launchCommand)
        android.util.Log.i(
            "LocalAcpRuntime",
            "Closing ACP process profile=${profile.id} alive=${startedProcess?.isAlive == true} " +
                "descendants=${managedDescendants.size}"
        )
        process = null
        readerJob?.cancel()
        stderrJob?.cancel()
        waitJob?.cancel()
        // The list runs roots first, then each deeper level, so the reversed order kills the
        // deepest processes first.
        managedDescendants.asReversed().forEach { pid ->
            runCatching { android.os.Process.killProcess(pid) }
        }
        startedProcess?.let { runCatching { it.destroy() } }
        android.util.Log.i("LocalAcpRuntime", "Requested ACP process shutdown profile=${profile.id}")
        // The process gets 500 ms to exit after destroy before it is force-killed and given
        // another 500 ms.
        if (startedProcess != null) {
            val exitedGracefully =
                withContext(Dispatchers.IO) {
                    runCatching { startedProcess.waitFor(500, TimeUnit.MILLISECONDS) }.getOrDefault(false)
                }
            if (!exitedGracefully) {
                runCatching { startedProcess.destroyForcibly() }
                withContext(Dispatchers.IO) {
                    runCatching { startedProcess.waitFor(500, TimeUnit.MILLISECONDS) }
                }
            }
        }
        // Stream closes are bounded to 250 ms so that a stuck process cannot hang close.
        withTimeoutOrNull(250) {
            withContext(Dispatchers.IO) {
                runCatching { writer?.close() }
                runCatching { startedProcess?.inputStream?.close() }
                runCatching { startedProcess?.errorStream?.close() }
            }
        }
        writer = null
        android.util.Log.i(
            "LocalAcpRuntime",
            "Closed ACP process profile=${profile.id} alive=${startedProcess?.isAlive == true}"
        )
        withTimeoutOrNull(500) {
            readerJob?.join()
            stderrJob?.join()
            waitJob?.join()
        }
        // A second sweep catches processes the agent spawned while the first ones were being
        // killed.
        collectManagedProcessIds(launchCommand).asReversed().forEach { pid ->
            runCatching { android.os.Process.killProcess(pid) }
        }
        readerJob = null
        stderrJob = null
        waitJob = null
        // A normal close ends the old flow without an error, unlike the exit path in start.
        inputChannel.close()
        // A connection started again gets a fresh input and exit signal, whether its transport is
        // created before or after start.
        inputChannel = Channel(Channel.UNLIMITED)
        input = inputChannel.consumeAsFlow()
        exitSignal = CompletableDeferred()
    }

    /** Answers an extension request of the agent with what its handler returns (or the error it threw). */
    internal suspend fun handleExtensionRequest(message: RawAcpExtensionMessage) {
        val reply = try {
            onExtensionRequest(message.method, message.params)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // -32603 is the JSON-RPC internal error code, and the exception message or class name
            // becomes its message.
            RawAcpExtensionReply(null, jsonObjectFromMap(mapOf("code" to -32603, "message" to (e.message ?: e.javaClass.simpleName))))
        }
        val response = linkedMapOf<String, Any?>("jsonrpc" to "2.0", "id" to message.id)
        // An error takes precedence over a result, and a missing result is sent as JSON null, so
        // the reply always carries one of the two.
        if (reply.error != null) response["error"] = reply.error else response["result"] = reply.result ?: JsonNull
        // A failed write, for example when stdin is already closed, is only logged, so it does not
        // fail the routing coroutine.
        runCatching { writeLine(jsonObjectFromMap(response).toString()) }
            .onFailure { android.util.Log.w("LocalAcpRuntime", "[${profile.name}] extension reply failed: ${it.message}") }
    }

    private suspend fun writeLine(line: String) {
        writeMutex.withLock {
            // Throws when start has not run or close has already cleared the writer.
            val writer = writer ?: throw IllegalStateException("ACP agent stdin is closed.")
            withContext(Dispatchers.IO) {
                writer.write(line)
                writer.write("\n")
                writer.flush()
            }
        }
    }

    private fun handleStreamReadFailure(
        stream: String,
        error: IOException,
        failedProcess: Process,
        shouldFailConnection: Boolean
    ) {
        // Errors are ignored during close, from a process that has since been replaced, or from
        // one that is already dead, since the wait job reports the exit.
        if (closing || process !== failedProcess || !failedProcess.isAlive) return
        val message = error.message ?: error::class.java.simpleName
        val summary = "$stream reader failed: $message"
        appendDiagnostic(summary)
        android.util.Log.w("LocalAcpRuntime", "[${profile.name}] $summary", error)
        if (shouldFailConnection) {
            // Completing with null reports the failure as an exit with no code, and destroy then
            // lets the wait job close the input channel.
            exitSignal.complete(null)
            runCatching { failedProcess.destroy() }
        }
    }

    private fun appendDiagnostic(line: String) {
        synchronized(stderrLock) {
            stderrTail.addLast(line)
            // The oldest lines are dropped until there are at most 60 lines and 6000 chars; a
            // single 7000-char line is dropped itself, leaving the tail empty.
            while (true) {
                if (stderrTail.size <= MAX_STDERR_LINES) {
                    val size = stderrTail.sumOf { entry -> entry.length }
                    if (size <= MAX_STDERR_CHARS) return
                }
                stderrTail.removeFirstOrNull() ?: return
            }
        }
    }

    companion object {
        private const val MAX_STDERR_LINES = 60
        private const val MAX_STDERR_CHARS = 6000

        /**
         * A stat line reads "pid (comm) state ppid ...", and group 1 captures the ppid; a comm
         * containing ')' does not match, so that process is skipped.
         */
        private val PROCESS_STAT_PATTERN = Regex("""^\d+ \([^)]*\) \S+ (\d+)""")

        // Finds processes whose command line matches [command], plus all of their descendants, via /proc.
        private fun collectManagedProcessIds(command: String): List<Int> {
            // Before start the command is blank, and a blank command would match every cmdline.
            if (command.isBlank()) return emptyList()
            val parentById = LinkedHashMap<Int, Int>()
            val commandById = LinkedHashMap<Int, String>()
            File("/proc").listFiles().orEmpty().forEach { entry ->
                val pid = entry.name.toIntOrNull() ?: return@forEach
                val stat = runCatching { File(entry, "stat").readText(Charsets.UTF_8) }.getOrNull()
                    ?: return@forEach
                val parentPid = PROCESS_STAT_PATTERN.find(stat)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
                    ?: return@forEach
                // cmdline arguments are separated by NUL bytes, which are turned into spaces so
                // that the quoted command can be found as a substring.
                val cmdline = runCatching { File(entry, "cmdline").readBytes() }
                    .getOrNull()
                    ?.toString(Charsets.UTF_8)
                    ?.replace('\u0000', ' ')
                    .orEmpty()
                parentById[pid] = parentPid
                commandById[pid] = cmdline
            }
            val roots =
                commandById.entries
                    .filter { (_, processCommand) -> processCommand.contains(command) }
                    .map { (pid) -> pid }
                    .toSet()
            val descendants = LinkedHashSet<Int>()
            var current = roots
            // The walk goes level by level from the roots to their children, and the "not in
            // descendants" check stops repeats and cycles.
            while (current.isNotEmpty()) {
                descendants.addAll(current)
                current =
                    parentById.entries
                        .filter { (pid, parentPid) -> parentPid in current && pid !in descendants }
                        .map { (pid) -> pid }
                        .toSet()
            }
            return descendants.toList()
        }
    }
}

/** Answers an agent's extension request (a method starting with "_"). */
internal fun interface ExtensionRequestHandler {
    suspend operator fun invoke(method: String, params: JsonElement?): RawAcpExtensionReply
}

/** Receives an agent's extension notification. */
internal fun interface ExtensionNotificationHandler {
    suspend operator fun invoke(method: String, params: JsonElement?)
}
