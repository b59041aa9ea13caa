package androidx.work

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase
import androidx.window.core.ConsumerAdapter
import androidx.window.core.ExtensionsUtil
import androidx.window.layout.SafeWindowLayoutComponentProvider
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi1
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi2
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi6
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi9
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ChatCompletionFunction
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionTool
import cn.com.cyvera.baselib.llm.ModelSceneRegistry
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.R
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.HashSetSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElementSerializer
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.internal.cache.CacheInterceptor

/**
 * Shared lambda body without a bound target; [classId] selects which body runs.
 */
class WorkerLambda1(val classId: Int) : Function0<Any?> {

    /**
     * target is accepted only to match WorkerLambda0's constructor shape, and it is discarded.
     */
    constructor(classId: Int, @Suppress("UNUSED_PARAMETER") target: Any?) : this(classId)

    override fun invoke(): Any? {
        return when (classId) {
            // Worker.getForegroundInfoAsync() reaches this branch, so a plain Worker's
            // foreground-info future always fails.
            0 -> throw IllegalStateException(
                "Expedited WorkRequests require a Worker to provide an implementation for `getForegroundInfo()`"
            )
            1 -> Unit
            2 -> throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
            // getThreadSession is not public API. Any reflection failure is swallowed here and
            // yields null instead of throwing.
            3 -> try {
                val getThreadSession = SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession")
                getThreadSession.isAccessible = true
                getThreadSession
            } catch (e: Throwable) {
                null
            }
            4 -> try {
                val getThreadSession: Method? = FrameworkSQLiteDatabase.getThreadSessionMethod
                // This is null when getThreadSession was not found, because the safe calls stop at
                // the null method.
                getThreadSession?.returnType?.getDeclaredMethod(
                    "beginTransaction",
                    Int::class.javaPrimitiveType,
                    SQLiteTransactionListener::class.java,
                    Int::class.javaPrimitiveType,
                    CancellationSignal::class.java
                )
            } catch (e: Throwable) {
                null
            }
            5 -> try {
                val classLoader = WindowInfoTracker::class.java.classLoader
                // A null class loader or a missing window layout component gives null here instead
                // of a backend.
                val windowLayoutComponent = if (classLoader != null) {
                    SafeWindowLayoutComponentProvider(classLoader, ConsumerAdapter(classLoader)).windowLayoutComponent
                } else {
                    null
                }
                if (classLoader != null && windowLayoutComponent != null) {
                    val adapter = ConsumerAdapter(classLoader)
                    val vendorApiLevel = ExtensionsUtil.safeVendorApiLevel
                    // This picks the newest backend the vendor API level supports. For example,
                    // level 7 uses Api6, level 1 uses Api1, and 0 or below uses Api0.
                    when {
                        vendorApiLevel >= 9 -> ExtensionWindowBackendApi9(windowLayoutComponent, adapter)
                        vendorApiLevel >= 6 -> ExtensionWindowBackendApi6(windowLayoutComponent, adapter)
                        vendorApiLevel >= 2 -> ExtensionWindowBackendApi2(windowLayoutComponent, adapter)
                        vendorApiLevel == 1 -> ExtensionWindowBackendApi1(windowLayoutComponent, adapter)
                        else -> ExtensionWindowBackendApi0()
                    }
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
            6 -> {
                val builder = OkHttpClient.Builder()
                // A read timeout of 0 disables the read limit, so long streamed responses are
                // never cut off while idle.
                builder.connectTimeout(60L)
                builder.readTimeout(0L, TimeUnit.SECONDS)
                builder.writeTimeout(60L)
                OkHttpClient(builder)
            }
            7 -> {
                val builder = OkHttpClient.Builder()
                // Connection failures and redirects are returned to the caller instead of being
                // retried or followed.
                builder.retryOnConnectionFailure = false
                builder.followRedirects = false
                builder.followSslRedirects = false
                builder.connectTimeout(60L)
                builder.readTimeout(0L, TimeUnit.SECONDS)
                builder.writeTimeout(60L)
                OkHttpClient(builder)
            }
            8 -> {
                val builder = HttpController.openAIStreamingClient.newBuilder()
                // newBuilder() starts from the shared streaming client's settings, and forcing
                // HTTP/1.1 here leaves that shared client unchanged.
                builder.protocols(listOf(Protocol.HTTP_1_1))
                OkHttpClient(builder)
            }
            9 -> {
                val builder = HttpController.openAIStreamingClient.newBuilder()
                builder.retryOnConnectionFailure = true
                builder.followRedirects = true
                builder.followSslRedirects = true
                // Reads on this copy time out after 60 seconds.
                builder.readTimeout(60L, TimeUnit.SECONDS)
                OkHttpClient(builder)
            }
            10 -> {
                val builder = HttpController.openAIStreamingClient.newBuilder()
                builder.interceptors.add(CacheInterceptor(1))
                builder.followRedirects = false
                builder.followSslRedirects = false
                builder.retryOnConnectionFailure = false
                OkHttpClient(builder)
            }
            11 -> {
                val builder = HttpController.chatGptStreamingClient.newBuilder()
                builder.protocols(listOf(Protocol.HTTP_1_1))
                OkHttpClient(builder)
            }
            12 -> {
                val builder = HttpController.chatGptStreamingClient.newBuilder()
                builder.readTimeout(60L, TimeUnit.SECONDS)
                OkHttpClient(builder)
            }
            13 -> {
                val builder = OkHttpClient.Builder()
                builder.followRedirects = false
                builder.followSslRedirects = false
                OkHttpClient(builder)
            }
            14 -> {
                val builder = OkHttpClient.Builder()
                builder.followRedirects = false
                builder.followSslRedirects = false
                OkHttpClient(builder)
            }
            15 -> HashSetSerializer(AssistantToolCall.serializer(), 1)
            16 -> HashSetSerializer(ChatCompletionMessage.serializer(), 1)
            17 -> HashSetSerializer(ChatCompletionTool.serializer(), 1)
            18 -> HashSetSerializer(ChatCompletionFunction.serializer(), 1)
            19 -> loadBuiltinScenes()
            20 -> HashSetSerializer(JsonElementSerializer, 1)
            21 -> HashSetSerializer(JsonElementSerializer, 1)
            22 -> {
                val builder = OkHttpClient.Builder()
                builder.followRedirects = false
                builder.followSslRedirects = false
                builder.retryOnConnectionFailure = false
                // callTimeout caps the whole call, even when connect and read each stay within
                // their own limits.
                builder.connectTimeout(10L)
                builder.readTimeout(20L, TimeUnit.SECONDS)
                builder.callTimeout(30L)
                OkHttpClient(builder)
            }
            23 -> EnumSerializer("cn.com.cyvera.baselib.privileged.PrivilegedBackend", PrivilegedBackend.values())
            24 -> Unit
            25 -> EnumSerializer("cn.com.cyvera.baselib.privileged.PrivilegedProvider", PrivilegedProvider.values())
            26 -> HashMapSerializer(StringSerializer, StringSerializer, 1)
            27 -> HashMapSerializer(StringSerializer, StringSerializer, 1)
            28 -> PrivilegedBackend.serializer()
            else -> HashSetSerializer(StringSerializer, 1)
        }
    }

    // Reads the bundled scene configuration; any failure yields an empty map.
    private fun loadBuiltinScenes(): Map<String, ModelSceneRegistry.SceneInfo> {
        // This same empty map is returned both when the context is missing and on any exception,
        // so the result alone does not tell the two apart.
        val emptyScenes = emptyMap<String, ModelSceneRegistry.SceneInfo>()
        try {
            val applicationContext = ModelSceneRegistry.applicationContext
            // Without an application context, the raw resource cannot be opened.
            if (applicationContext == null) {
                OmniLog.e(
                    "ModelSceneRegistry",
                    "\u274c ApplicationContext \u672a\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u52a0\u8f7d\u5185\u7f6e\u914d\u7f6e",
                    null
                )
                return emptyScenes
            }
            val stream = applicationContext.resources.openRawResource(R.raw.model_scenes_default)
            // use closes the reader and the resource stream even if reading throws.
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { reader ->
                reader.readText()
            }
            // Each top-level key names a scene whose value is a raw field map. Malformed JSON
            // throws, and a null result from empty text fails at the assignment, so both end in
            // the catch below.
            val rawMap: Map<String, Map<String, Any?>> = ModelSceneRegistry.gson.fromJson(
                text,
                object : TypeToken<Map<String, Map<String, Any?>>>() {}.type
            )
            // LinkedHashMap keeps scenes in the order rawMap yields them.
            val scenes = LinkedHashMap<String, ModelSceneRegistry.SceneInfo>()
            for ((key, value) in rawMap) {
                // A scene that parses to null is skipped with a warning, and the remaining scenes
                // still load.
                val info = ModelSceneRegistry.parseSceneInfo(key, value)
                if (info != null) {
                    scenes[key] = info
                    continue
                }
                OmniLog.w(
                    "ModelSceneRegistry",
                    "\u5185\u7f6e\u573a\u666f " + key +
                        " \u7f3a\u5c11\u6709\u6548 model \u5b57\u6bb5\uff0c\u8df3\u8fc7",
                    null
                )
            }
            OmniLog.i(
                "ModelSceneRegistry",
                "\u2705 \u5185\u7f6e\u914d\u7f6e\u52a0\u8f7d\u6210\u529f\uff0c\u5171 " + scenes.size +
                    " \u4e2a\u573a\u666f"
            )
            return scenes
        } catch (e: Exception) {
            // Only Exception is caught, so Errors such as OutOfMemoryError still propagate.
            OmniLog.e(
                "ModelSceneRegistry",
                "\u274c \u52a0\u8f7d\u5185\u7f6e\u914d\u7f6e\u5931\u8d25\uff0c\u5c06\u4f7f\u7528\u7a7a\u914d\u7f6e",
                e
            )
            return emptyScenes
        }
    }
}
