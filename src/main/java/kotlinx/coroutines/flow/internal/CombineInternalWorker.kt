package kotlinx.coroutines.flow.internal

import androidx.room.util.performSuspending
import androidx.work.`Data$$ExternalSyntheticLambda0`

import cn.com.cyvera.baselib.database.AppDatabase_Impl
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository

import com.rk.terminal.runtime.EmbeddedRuntimeInstaller.HttpsCallResult.Complete
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller.HttpsCallResult.Redirect

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.yield

import okhttp3.Request
import okhttp3.Response

import okio.`Buffer$$ExternalSyntheticBUOutline2`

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
            else -> {
                val httpResponse = r as Response
                val statusCode = httpResponse.code
                // Any status outside 300–399, errors included, goes to the handler and ends the
                // chain.
                if (statusCode !in 300..399) {
                    val result = function!!(httpResponse)
                    return Complete(result)
                }

                val location = httpResponse.header("Location")
                // index acts as a redirect limit here: values of 5 and up are refused, as is a
                // missing or blank Location.
                if (index >= 5 || location.isNullOrBlank()) {
                    `Buffer$$ExternalSyntheticBUOutline2`.`m$1`("终端运行时下载重定向无效。")
                    return null
                }

                // A relative Location is resolved against the current request URL; null means it
                // could not be resolved.
                val redirectUrl = ref!!.element.url.resolve(location)
                if (redirectUrl == null) {
                    `Buffer$$ExternalSyntheticBUOutline2`.`m$1`("终端运行时下载重定向无效。")
                    return null
                }
                // Only HTTPS targets are followed, so a redirect cannot move the download to plain
                // HTTP.
                if (redirectUrl.scheme != "https") {
                    `Buffer$$ExternalSyntheticBUOutline2`.`m$1`("终端运行时下载拒绝非 HTTPS 重定向。")
                    return null
                }

                // newBuilder keeps the current request's method, headers and body and changes only
                // the URL.
                val builder = ref!!.element.newBuilder().url(redirectUrl)

                Redirect(builder.build())
            }
        }
    }
}
