/*
 * Top-level suspend helpers for runtime chores: a loop that runs a block once per frame, a guarded
 * account session refresh, a blocking HTTP call moved onto IO, a shell probe of the embedded
 * terminal's node and npm, and concurrent closing of legacy HTTP/SSE sessions for each configured
 * remote MCP server. The functions share no state.
 */
package cn.com.cyvera.bot.agent.runtime

import androidx.compose.runtime.withFrameNanos

import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.PlatformEmbeddingGateway
import cn.com.cyvera.bot.mcp.RemoteMcpClient
import cn.com.cyvera.bot.mcp.RemoteMcpConfigStore
import cn.com.cyvera.bot.mcp.RemoteMcpTransport
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime

import com.ai.assistance.operit.terminal.TerminalManager


import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive

import okhttp3.Request
import okhttp3.Response

suspend fun CoroutineScope.runFrameLoop(block: () -> Unit) {
    // Runs block once per frame until the scope is cancelled; withFrameNanos needs a
    // MonotonicFrameClock in the coroutine context.
    while (isActive) {
        withFrameNanos {
            block()
        }
    }
}

suspend fun refreshForegroundAccountSession() {
    try {
        if (OmniAccount.isConfigured()) {
            OmniAccount.repository().refreshSessionIfNeeded(Instant.now(), 30L)
        }
    } catch (error: Throwable) {
        OmniLog.w("AppStartup", "Foreground account session refresh skipped", error)
    }
}

private suspend fun awaitResponse(request: Request): Response {
    // execute() blocks the thread, hence Dispatchers.IO; the caller must close the returned
    // Response.
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { PlatformEmbeddingGateway.HTTP_CLIENT.newCall(request).execute() }
}

suspend fun TerminalManager.readNodeDiagnostics(): String {
    val command = buildString {
        // Each probe prints one key=value line, falling back to "missing" when the tool is absent.
        appendLine("""echo "node_path=$(command -v node 2>/dev/null || echo missing)"""")
        appendLine("""echo "node_realpath=$(readlink -f "$(command -v node 2>/dev/null)" 2>/dev/null || echo missing)"""")
        appendLine("""echo "node_version=$(node -v 2>&1 || echo missing)"""")
        appendLine("""echo "npm_path=$(command -v npm 2>/dev/null || echo missing)"""")
        append("""echo "npm_version=$(npm -v 2>&1 || echo missing)"""")
    }
    val result = executeHiddenCommand(command, "embedded-terminal-setup-nodejs-diagnostics", 20_000L)
    // Fall back to the raw preview when the parsed output is empty
    val output = if (result.output.isBlank()) result.rawOutputPreview else result.output
    return EmbeddedTerminalRuntime.sanitizeTerminalNoise(output).trim()
}

private suspend fun closeLegacyHttpSessions(scope: CoroutineScope) {
    // One async per server runs concurrently; awaitAll rethrows the first failure, and an empty
    // server list returns at once.
    RemoteMcpConfigStore.listServers().map { server ->
        scope.async {
            RemoteMcpClient().use { client ->
                client.closeSession(server, RemoteMcpTransport.LEGACY_HTTP_SSE)
            }
        }
    }.awaitAll()
}
