/*
 * Runs a suspend block under a MutatorMutex at a fixed priority. lockAndRun builds a mutator from
 * the caller's Job and hands it to the mutex. It then holds the mutex's inner lock while the block
 * runs with the given receiver. Afterwards it clears the current-mutator slot and releases the
 * lock.
 */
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
import com.agentclientprotocol.agent.`Agent$setHandlers$16$1`
import com.agentclientprotocol.client.`Client$10`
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

/*
 * Compose's own MutatorMutex.mutateWith body, on the library's private Mutator, tryMutateOrCancel,
 * mutex and currentMutator: not built (app/not-built.txt, section 1; README, "Left out"). The app
 * bodies the shrinker merged here stand in EmbeddedTerminalSetupManager (installPackages,
 * installSessionSnapshotOf) and XiaowanAgentSession.prompt.
 */
class MutatorMutexMutateWith(
    private val mutex: MutatorMutex,
    private val priority: MutatePriority,
    private val block: suspend (Any?) -> Any?
) {

    suspend fun lockAndRun(scope: CoroutineScope, receiver: Any?): Any? {
        // The double-bang throws NullPointerException when the scope's context carries no Job, so
        // callers must pass a scope backed by one.
        val mutator = MutatorMutex.Mutator(priority, scope.coroutineContext[Job]!!)
        // The mutator is handed over before the lock is awaited.
        mutex.tryMutateOrCancel(mutator)
        val mutex2 = mutex.mutex
        mutex2.lock()
        try {
            // The block's result is returned unchanged; exceptions and cancellation still pass
            // through the finally.
            return block(receiver)
        } finally {
            val currentMutator = mutex.currentMutator
            // compareAndSet clears the slot only while it still holds this mutator, so a mutator
            // that replaced it stays in place.
            currentMutator.compareAndSet(mutator, null)
            // Unlocking last keeps the slot cleanup inside the locked section.
            mutex2.unlock(null)
        }
    }
}
