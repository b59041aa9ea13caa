package cn.com.cyvera.baselib.util

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's log: every line goes to logcat, and INFO and above are also kept in the runtime log
 * (RuntimeLogStore) that Flutter lists, written in the background by a RuntimeLogWriter.
 */
object OmniLog {
    private val writer by lazy {
        RuntimeLogWriter(
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            RuntimeLogStore::append
        ) { throwable -> Log.w("OmniLog", "runtime log append failed", throwable) }
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, msg: String, throwable: Throwable? = null) {
        Log.v(tag, msg, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, throwable: Throwable? = null) {
        Log.d(tag, msg, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String, throwable: Throwable? = null) {
        Log.i(tag, msg, throwable)
        keep("INFO", tag, msg, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        Log.w(tag, msg, throwable)
        keep("WARN", tag, msg, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        keep("ERROR", tag, msg, throwable)
    }

    private fun keep(level: String, tag: String, msg: String, throwable: Throwable?) {
        val stackTrace = throwable?.let {
            val builder = StringBuilder()
            appendBoundedStackTrace(builder, kotlin.jvm.internal.Ref.BooleanRef(), Log.getStackTraceString(it))
            builder.toString()
        }
        writer.submit(RuntimeLogEntry(level = level, tag = "[$tag]", message = msg, stackTrace = stackTrace))
    }
}
