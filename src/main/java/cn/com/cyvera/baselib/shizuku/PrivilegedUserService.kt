package cn.com.cyvera.baselib.shizuku

import android.os.Process
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedCommandExecutor
import cn.com.cyvera.baselib.privileged.PrivilegedProcessRunner
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.baselib.privileged.PrivilegedRequest
import cn.com.cyvera.baselib.privileged.PrivilegedResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

/**
 * The user service Shizuku runs with its own rights (uid 0, or the shell user over adb). execute takes a
 * PrivilegedRequest as JSON, runs it (one-shot commands, and the persistent sessions kept here) and
 * answers the PrivilegedResult as JSON.
 */
class PrivilegedUserService : IOmnibotPrivilegedUserService.Stub() {
    private val executor = PrivilegedCommandExecutor(
        if (Process.myUid() == 0) PrivilegedBackend.ROOT else PrivilegedBackend.SHELL,
        PrivilegedProvider.SHIZUKU,
        PrivilegedProcessRunner()
    )
    private val running = ConcurrentHashMap<String, Thread>()

    override fun execute(command: String): String {
        val request = Json.decodeFromString(PrivilegedRequest.serializer(), command)
        running[request.requestId] = Thread.currentThread()
        return try {
            Json.encodeToString(PrivilegedResult.serializer(), executor.execute(request))
        } finally {
            running.remove(request.requestId)
        }
    }

    override fun cancel(taskId: String) {
        running[taskId]?.interrupt()
    }

    override fun destroy() = executor.shutdown()
}
