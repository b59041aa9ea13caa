package cn.com.cyvera.bot.agent.runtime

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import cn.com.cyvera.bot.cleanup.RetiredAgentInstallationCleanupWorker
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.terminal.EmbeddedTerminalInitCoordinator
import cn.com.cyvera.bot.ui.channel.AgentRuntimeChannel
import com.google.common.util.concurrent.Futures
import com.rk.settings.Preference
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.NpmRegistry
import standin.RootfsMirror

/** ACP agents installed with npm in the terminal (node and npm from the rootfs stand-in), run from the stand-in registry. */
@RunWith(RobolectricTestRunner::class)
class ManagedAcpAgentTest {
    private val dart: DartSide
    private val app get() = RuntimeEnvironment.getApplication()
    private val rootfs get() = EmbeddedRuntimeInstaller.rootfsDir(app, TerminalDistribution.alpine)

    init {
        AgentRuntimeManager.INSTANCE = null
        dart = DartSide()
        Preference.setString("terminal_rootfs_url", "http://127.0.0.1:${mirror.address.port}/{id}.tar.gz")
        Preference.setString(NpmAgentVersions.REGISTRY_SETTING, registry.baseUrl())
        val prepared = runBlocking { EmbeddedTerminalInitCoordinator.prepareDistribution(app, TerminalDistribution.alpine) }
        assertTrue(prepared.toString(), prepared.success)
    }

    private fun runtime(method: String, vararg args: Pair<String, Any?>) = dart.call(AgentRuntimeChannel.CHANNEL, method, hashMapOf(*args), 180_000)

    private fun install() = runtime("agent/install", "agentId" to "stub", "name" to "Stub", "package" to "stub-acp-agent", "command" to "stub-acp-agent")

    @Test
    fun installsAnAgentAndRunsAPromptTurnThroughIt() {
        assertEquals(mapOf("agentId" to "stub", "state" to "online", "installed" to true), install().result)
        dart.call(AgentRuntimeChannel.EVENTS, "listen")
        val turn = runtime("session/prompt", "agentId" to "stub", "text" to "hello there").result as Map<*, *>
        assertEquals("completed", turn["status"])
        val chunks = dart.takeReceived().map { it.second.result as Map<*, *> }.filter { it["method"] == "session/update" }
            .map { ((it["params"] as Map<*, *>)["update"] as Map<*, *>)["content"] as Map<*, *> }
        assertEquals("You said \"hello there\" (2 words).", chunks.joinToString("") { it["text"].toString() })
    }

    @Test
    fun checksForUpdatesAgainstTheRegistry() {
        install()
        val agents = (runtime("agent/check_updates").result as Map<*, *>)["agents"] as Map<*, *>
        val stub = agents["stub"] as Map<*, *>
        // The version patterns are hidden (blank) strings, so no version is recognised: the probe's
        // "1.0.0" and the registry's latest both count as unreadable.
        assertEquals("local_probe_failed", stub["error"])
        assertEquals(false, stub["updateAvailable"])
        assertEquals(1, registry.requests()["/-/package/stub-acp-agent/dist-tags"])
    }

    @Test
    fun uninstallRemovesTheAgent() {
        install()
        val report = runtime("agent/uninstall", "agentId" to "stub").result as Map<*, *>
        assertEquals(true, report["removed"])
        assertFalse(File(rootfs, "root/.npm-global/lib/node_modules/stub-acp-agent").exists())
        assertEquals("Unknown ACP agent: stub", runtime("agent/prepare", "agentId" to "stub").message)
    }

    @Test
    fun cleanupWorkerRemovesARetiredAgent() {
        val packageDir = File(rootfs, "root/.npm-global/lib/node_modules/@deepseek-ai/dsh").apply { mkdirs() }
        File(packageDir, "cli.js").writeText("// retired\n")
        val command = File(rootfs, "root/.npm-global/bin/dsh").toPath()
        Files.createSymbolicLink(command, File("../lib/node_modules/@deepseek-ai/dsh/cli.js").toPath())
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), (app as androidx.work.Configuration.Provider).workManagerConfiguration.workerFactory,
            { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() },
        )
        val result = runBlocking { RetiredAgentInstallationCleanupWorker(app, params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(packageDir.exists() || Files.exists(command, java.nio.file.LinkOption.NOFOLLOW_LINKS))
        assertTrue(app.getSharedPreferences("retired_agent_installations", 0).getBoolean("deepseek_v1_alpine_removed", false))
    }

    companion object {
        private val mirror by lazy { RootfsMirror.start(0, true) }
        private val registry by lazy { NpmRegistry.start(0) }
    }
}
