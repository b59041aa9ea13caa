/*
 * WorkerLambda1 is a Function0 that uses classId alone to choose what invoke returns or throws.
 * Depending on the id, a branch throws IllegalStateException, returns Unit, looks up a non-public
 * SQLiteDatabase method by reflection, builds an OkHttpClient that does not follow redirects, or
 * returns a kotlinx.serialization serializer. No field keeps results, so every invoke of a client
 * branch builds a new OkHttpClient.
 */
package androidx.work

import android.database.sqlite.SQLiteDatabase
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ChatCompletionFunction
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionTool
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient

/**
 * Shared lambda body without a bound target; [classId] selects which body runs.
 */
class WorkerLambda1(val classId: Int) : Function0<Any?> {

    /**
     * Takes a target and drops it, so both lambda classes can be built from the same (id, target)
     * pair. Only classId affects invoke.
     */
    constructor(classId: Int, @Suppress("UNUSED_PARAMETER") target: Any?) : this(classId)

    override fun invoke(): Any? {
        return when (classId) {
            // Worker.getForegroundInfoAsync uses id 0, so its body always throws instead of
            // returning foreground info.
            0 -> throw IllegalStateException(
                "Expedited WorkRequests require a Worker to provide an implementation for `getForegroundInfo()`"
            )
            1 -> Unit
            2 -> throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
            3 -> try {
                // getThreadSession is not public, so it is looked up with getDeclaredMethod and
                // then made accessible. Any Throwable from the lookup or from setAccessible gives
                // null, so callers must handle a null Method.
                val getThreadSession = SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession")
                getThreadSession.isAccessible = true
                getThreadSession
            } catch (e: Throwable) {
                null
            }
            13 -> {
                val builder = OkHttpClient.Builder()
                // With both settings off, redirect responses reach the caller without being
                // followed, including redirects between HTTP and HTTPS. Ids 13 and 14 build the
                // same kind of client.
                builder.followRedirects(false)
                builder.followSslRedirects(false)
                builder.build()
            }
            14 -> {
                val builder = OkHttpClient.Builder()
                builder.followRedirects(false)
                builder.followSslRedirects(false)
                builder.build()
            }
            // Ids 15 to 21 return serializers for a Set of the named element type. Ids 20 and 21
            // return the same kind of serializer.
            15 -> SetSerializer(AssistantToolCall.serializer())
            16 -> SetSerializer(ChatCompletionMessage.serializer())
            17 -> SetSerializer(ChatCompletionTool.serializer())
            18 -> SetSerializer(ChatCompletionFunction.serializer())
            20 -> SetSerializer(JsonElement.serializer())
            21 -> SetSerializer(JsonElement.serializer())
            22 -> {
                val builder = OkHttpClient.Builder()
                builder.followRedirects(false)
                builder.followSslRedirects(false)
                // This client also turns off OkHttp's automatic retry after a connection failure.
                // It limits connecting to 10 s, each read to 20 s and the whole call to 30 s.
                builder.retryOnConnectionFailure(false)
                builder.connectTimeout(10L, TimeUnit.SECONDS)
                builder.readTimeout(20L, TimeUnit.SECONDS)
                builder.callTimeout(30L, TimeUnit.SECONDS)
                builder.build()
            }
            23 -> PrivilegedBackend.serializer()
            24 -> Unit
            25 -> PrivilegedProvider.serializer()
            // Ids 26 and 27 both return a Map serializer with String keys and String values.
            26 -> MapSerializer(String.serializer(), String.serializer())
            27 -> MapSerializer(String.serializer(), String.serializer())
            // Same serializer as id 23. Any id without a branch, such as 4 to 12, 19 or any id
            // above 28, falls to the else branch and gets a Set<String> serializer.
            28 -> PrivilegedBackend.serializer()
            else -> SetSerializer(String.serializer())
        }
    }
}
