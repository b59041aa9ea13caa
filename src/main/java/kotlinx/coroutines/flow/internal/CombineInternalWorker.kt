package kotlinx.coroutines.flow.internal

import androidx.room.util.performSuspending
import androidx.work.`Data$$ExternalSyntheticLambda0`

import cn.com.cyvera.baselib.database.AppDatabase_Impl
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository

import com.rk.terminal.runtime.EmbeddedRuntimeInstaller

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.yield

import okhttp3.Request
import okhttp3.Response

internal class CombineInternalWorker(
    private val flows: Array<Flow<Any?>>?,
    private val index: Int,
    private val nonClosed: AtomicInteger?,
    private val resultChannel:
        Channel<kotlin.collections.IndexedValue<Any?>>?,
    private val repository: AgentConversationHistoryRepository?,
    private val function: (suspend (Response) -> Any?)?,
    private val ref: Ref.ObjectRef<Request>?,
    private val mode: Int,
) {

    suspend operator fun invoke(r: Any): Any? {
        return when (mode) {
            0 -> {
                try {
                    // Iterate over all elements in flow and send them to resultChannel
                    flows!![index].collect {
                        // Note: the shared `resultChannel` is passed here.
                        // If cancelled/failed, it will throw and the finally error will handle it.
                        resultChannel!!.send(IndexedValue(index, it))
                        // Lets other workers run before this flow produces again, so one fast flow
                        // cannot keep the shared channel to itself.
                        yield()
                    }
                } finally {
                    // Close channel on last completion
                    if (nonClosed!!.decrementAndGet() == 0) {
                        // Only the worker that brings the count to zero closes the channel, so the
                        // collector's receiveCatching returns null only after every flow has
                        // finished.
                        resultChannel!!.close(null)
                    }
                }
                Unit
            }
            1 -> {
                val database = DatabaseHelper.database ?: throw IllegalStateException(
                    "Database not initialized"
                )

                val conversationIds = performSuspending(
                    database.agentConversationEntryDao().db as AppDatabase_Impl,
                    true,
                    false,
                    `Data$$ExternalSyntheticLambda0`(24)
                ) as List<*>

                if (conversationIds.isEmpty()) {
                    // With no conversations, the write and the metadata refresh are both skipped
                    // and zero is reported.
                    return 0
                }

                val db = DatabaseHelper.database
                    ?: throw IllegalStateException("Database not initialized")
                val migrated = (performSuspending(
                    db.agentConversationEntryDao().db as AppDatabase_Impl,
                    false,
                    true,
                    `Data$$ExternalSyntheticLambda0`(23)
                ) as Number).toInt()

                // Runs only after the write has finished; the ids come from the read taken before
                // it.
                conversationIds.forEach { conversationId ->
                    repository!!.refreshConversationMetadata((conversationId as Number).toLong())
                }
                migrated
            }
            // A step of the terminal runtime download, which the installer follows.
            else -> EmbeddedRuntimeInstaller.followRedirect(r as Response, index, ref!!, function!!)
        }
    }
}
