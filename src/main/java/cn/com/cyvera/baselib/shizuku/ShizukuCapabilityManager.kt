package cn.com.cyvera.baselib.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.RemoteException
import cn.com.cyvera.baselib.privileged.PrivilegedBackend
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.baselib.privileged.PrivilegedRequest
import cn.com.cyvera.baselib.privileged.PrivilegedResult
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import rikka.shizuku.Shizuku

/**
 * Privileged access through Shizuku: once Shizuku's binder has arrived and the app holds its
 * permission, the app's user service (PrivilegedUserService) is bound and requests run in it as JSON.
 * Every new or lost connection bumps binderGeneration, which voids access reserved before it.
 */
class ShizukuCapabilityManager private constructor(context: Context) {
    data class Status(val isGranted: Boolean, val backend: PrivilegedBackend)

    val binderGeneration = AtomicLong()

    @Volatile
    private var service: IOmnibotPrivilegedUserService? = null
    private val userService = Shizuku.UserServiceArgs(
        ComponentName(context.packageName, PrivilegedUserService::class.java.name)
    ).daemon(false).processNameSuffix("privileged").version(1)
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IOmnibotPrivilegedUserService.Stub.asInterface(binder)
            binderGeneration.incrementAndGet()
        }

        override fun onServiceDisconnected(name: ComponentName?) = disconnect()
    }

    init {
        Shizuku.addBinderReceivedListenerSticky { bind() }
        Shizuku.addBinderDeadListener { disconnect() }
        Shizuku.addRequestPermissionResultListener { _, result ->
            if (result == PackageManager.PERMISSION_GRANTED) bind()
        }
    }

    private fun permitted() = Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    private fun bind() {
        if (service == null && permitted()) {
            runCatching { Shizuku.bindUserService(userService, connection) }
        }
    }

    private fun disconnect() {
        service = null
        binderGeneration.incrementAndGet()
    }

    fun getStatus(): Status {
        val granted = service != null && permitted()
        val backend = when {
            !granted -> PrivilegedBackend.NONE
            Shizuku.getUid() == 0 -> PrivilegedBackend.ROOT
            else -> PrivilegedBackend.SHELL
        }
        return Status(granted, backend)
    }

    suspend fun execute(request: PrivilegedRequest, generation: Long, backend: PrivilegedBackend): PrivilegedResult =
        if (getStatus().backend != backend) changed(request) else call(request, generation)

    suspend fun stopExistingSession(request: PrivilegedRequest, generation: Long): PrivilegedResult =
        call(request, generation)

    private suspend fun call(request: PrivilegedRequest, generation: Long): PrivilegedResult {
        val service = service?.takeIf { binderGeneration.get() == generation } ?: return changed(request)
        return try {
            runInterruptible(Dispatchers.IO) {
                Json.decodeFromString(PrivilegedResult.serializer(), service.execute(Json.encodeToString(PrivilegedRequest.serializer(), request)))
            }
        } catch (error: CancellationException) {
            // A remote call cannot be interrupted, so the service is told to stop the request.
            runCatching { service.cancel(request.requestId) }
            throw error
        } catch (_: RemoteException) {
            changed(request)
        }
    }

    private fun changed(request: PrivilegedRequest) = PrivilegedResult(
        request.requestId,
        request.action,
        false,
        "privileged_access_changed",
        "Shizuku access changed or is unavailable; no action was executed.",
        provider = PrivilegedProvider.SHIZUKU
    )

    companion object {
        @Volatile private var instance: ShizukuCapabilityManager? = null
        fun get(context: Context) = instance ?: synchronized(Companion) {
            instance ?: ShizukuCapabilityManager(context.applicationContext).also { instance = it }
        }
    }
}
