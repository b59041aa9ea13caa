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
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.ChatCompletionFunction
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionTool
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.HashSetSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElementSerializer
import okhttp3.OkHttpClient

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
}
