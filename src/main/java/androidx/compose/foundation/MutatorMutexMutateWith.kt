package androidx.compose.foundation

import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.runtime.`LocalAcpRuntime$5`
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSession
import cn.com.cyvera.bot.agent.runtime.`XiaowanAgentSession$prompt$2$2$4`
import cn.com.cyvera.bot.agent.runtime.runXiaowanPromptWorker
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.terminal.EmbeddedTerminalSetupManager
import cn.com.cyvera.bot.terminal.EmbeddedTerminalSetupManager.InstallResult
import cn.com.cyvera.bot.terminal.EmbeddedTerminalSetupManager.InstallSessionSnapshot
import cn.com.cyvera.bot.ui.channel.`HttpChannel$handleSendRequest$1`
import com.renvalin.agent.`Agent$setHandlers$16$1`
import com.renvalin.client.`Client$10`
import com.ai.assistance.operit.terminal.provider.type.HiddenExecResult
import com.ai.assistance.operit.terminal.setup.EnvironmentSetupLogic
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.ktor.server.engine.`ShutDownUrl$doShutdown$2`
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

class MutatorMutexMutateWith(
    private val mutex: MutatorMutex,
    private val priority: MutatePriority,
    private val block: suspend (Any?) -> Any?
) {

    suspend fun installPackages(
        names: List<String>,
        onStatus: suspend (String, String) -> Unit,
        manager: EmbeddedTerminalSetupManager
    ): InstallResult {
        // Names are trimmed, blanks dropped and duplicates removed in first-seen order, so ["
        // nodejs ", "nodejs", ""] becomes ["nodejs"].
        val requested = names.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()
        if (requested.isEmpty()) {
            return InstallResult(false, "请选择至少一个需要安装的组件。", "")
        }
        try {
            onStatus("status", "正在检查所选开发工具")
            val statusMap = manager.getPackageInstallStatus(requested)
            // A name with no entry or a null status counts as missing, not only one reported
            // false.
            val missing = requested.filter { statusMap[it] != true }
            if (missing.isEmpty()) {
                onStatus("status", "所选开发工具已就绪")
                return InstallResult(true, "所选组件均已安装。", "")
            }
            val commands = EnvironmentSetupLogic.buildInstallCommands(missing, manager.sourceManager, manager.context)
            if (commands.isEmpty()) {
                return InstallResult(false, "未生成任何安装命令，请检查所选组件。", "")
            }
            onStatus("status", "正在安装所选开发工具：" + missing.joinToString(", "))
            // Validation commands follow the install commands, so both run in the same terminal
            // call and share one output buffer.
            val path = commands.plus(EnvironmentSetupLogic.buildValidationCommands(missing))
            val builder = StringBuilder()
            val result = manager.withLocalTerminalManager(`Client$10`(path, builder, onStatus, null, 11, false)) as HiddenExecResult
            // Either a failed result or a non-zero exit code counts as failure.
            if (!result.isOk() || result.exitCode != 0) {
                // Prefer the command output, then the raw preview, then the error text
                var detail = result.output.trim()
                if (detail.isBlank()) {
                    detail = result.rawOutputPreview.trim()
                }
                if (detail.isBlank()) {
                    detail = result.error.trim()
                }
                return InstallResult(
                    false,
                    if (!detail.isBlank()) "环境配置失败：" + detail else "环境配置失败，请稍后重试。",
                    builder.toString().trim()
                )
            }
            onStatus("status", "正在验证所选开发工具")
            // Only the packages that were installed are checked again; those already present were
            // confirmed above.
            val verifiedMap = manager.getPackageInstallStatus(missing)
            val stillMissing = missing.filter { verifiedMap[it] != true }
            if (stillMissing.isNotEmpty()) {
                // Extra terminal output for the failure message, only gathered when nodejs is still missing
                val extraOutput = if (!stillMissing.contains("nodejs")) {
                    ""
                } else {
                    manager.withLocalTerminalManager(`LocalAcpRuntime$5`(2, 10, null))
                }
                return InstallResult(
                    false,
                    manager.buildInstallValidationFailureMessage(stillMissing, extraOutput as String),
                    builder.toString().trim()
                )
            }
            onStatus("status", "开发环境配置完成")
            return InstallResult(true, "环境配置完成：" + missing.joinToString(", "), builder.toString().trim())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops, instead of being turned
            // into a failed InstallResult.
            throw e
        } catch (e: Exception) {
            onStatus("error", e.message ?: "环境配置失败，请稍后重试。")
            return InstallResult(false, e.message ?: "环境配置失败，请稍后重试。", "")
        }
    }

    suspend fun installSessionSnapshotOf(
        scope: CoroutineScope,
        names: List<String>,
        manager: EmbeddedTerminalSetupManager
    ): InstallSessionSnapshot {
        val requested = names.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()
        if (requested.isEmpty()) {
            val empty = InstallSessionSnapshot(false, "请选择至少一个需要安装的组件。", emptyList(), 1)
            // This path writes the snapshot without taking installSessionMutex.
            manager.installSessionSnapshot = empty
            return empty
        }
        // The lock is held from the status check until the session is started, so two callers
        // cannot both start an install; the finally block releases it on every return.
        manager.installSessionMutex.lock()
        try {
            val snapshot = manager.installSessionSnapshot
            // An install session that is already running is returned as it is
            if (snapshot.running) {
                val sessionId = snapshot.sessionId
                // A running snapshot with a null or blank sessionId is not reused and falls
                // through to start a new session.
                if (sessionId != null && !sessionId.isBlank()) {
                    return snapshot
                }
            }
            val statusMap = manager.getPackageInstallStatus(requested)
            val missing = requested.filter { statusMap[it] != true }
            if (missing.isEmpty()) {
                val done = InstallSessionSnapshot(true, "所选组件均已安装。", requested, 1)
                manager.installSessionSnapshot = done
                return done
            }
            val commands = EnvironmentSetupLogic.buildInstallCommands(missing, manager.sourceManager, manager.context)
            if (commands.isEmpty()) {
                val failed = InstallSessionSnapshot(false, "未生成任何安装命令，请检查所选组件。", missing, 1)
                manager.installSessionSnapshot = failed
                return failed
            }
            val result = manager.withLocalTerminalManager(
                `HttpChannel$handleSendRequest$1`(snapshot, scope, missing, manager, commands, null)
            )
            return result as InstallSessionSnapshot
        } finally {
            manager.installSessionMutex.unlock()
        }
    }

    suspend fun runPrompt(session: XiaowanAgentSession, coroutine: ProducerScope<*>, list: List<String>, element: JsonElement) {
        if (session.closed.get()) {
            throw IllegalStateException("Xiaowan ACP session is closed: " + session.sessionId)
        }
        // Holds the job started for this prompt, so it can be cleared from the session afterwards
        val promptJob = Ref.ObjectRef<Job?>()
        try {
            session.promptMutex.withLock {
                // Closed is checked again after the lock is acquired, because the session may
                // close while this call waits.
                if (session.closed.get()) {
                    throw IllegalStateException("Xiaowan ACP session is closed: " + session.sessionId)
                }
                runXiaowanPromptWorker(
                    coroutine,
                    `ShutDownUrl$doShutdown$2`(session, promptJob, null),
                    `Agent$setHandlers$16$1`(coroutine, null, 9),
                    `XiaowanAgentSession$prompt$2$2$4`(list, session, element, coroutine, null)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Other errors close the producer with the cause, so its consumer sees the failure
            // rather than this call throwing.
            coroutine.close(e)
        } finally {
            // The active job is cleared only if it is still the one this prompt set, so a job set
            // by a later prompt is kept.
            if (session.activePromptJob == promptJob.element) {
                session.activePromptJob = null
            }
        }
    }

    suspend fun lockAndRun(scope: CoroutineScope, receiver: Any?): Any? {
        // The scope must contain a Job, or the non-null assertion throws before anything is
        // locked.
        val mutator = MutatorMutex.Mutator(priority, scope.coroutineContext[Job]!!)
        // The mutator is registered before waiting on the lock.
        mutex.tryMutateOrCancel(mutator)
        val mutex2 = mutex.mutex
        mutex2.lock()
        try {
            return block(receiver)
        } finally {
            val currentMutator = mutex.currentMutator
            // The current mutator is cleared only if it is still this one, so a mutator that
            // replaced it stays in place.
            currentMutator.compareAndSet(mutator, null)
            mutex2.unlock(null)
        }
    }
}
