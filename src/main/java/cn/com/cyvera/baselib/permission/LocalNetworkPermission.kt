/*
 * Checks and requests the ACCESS_LOCAL_NETWORK runtime permission, which counts as granted below
 * API 37. The endpoint methods return early when it is already granted, then test the URL on the
 * IO dispatcher. For a local endpoint they either prompt or fail at once. requireGranted turns a
 * false result into a SecurityException, and request serializes prompts through one mutex.
 */
package cn.com.cyvera.baselib.permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock

object LocalNetworkPermission {
    /**
     * Shared by every call to request, so only one permission dialog is pending at a time.
     */
    private val requestMutex = Mutex()

    // The local network permission is only enforced from API level 37 on.
    @JvmStatic
    fun isGranted(context: Context): Boolean {
        return Build.VERSION.SDK_INT < 37 ||
            ContextCompat.checkSelfPermission(
                context,
                "android.permission.ACCESS_LOCAL_NETWORK"
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Throws only when granted is false; the message language follows AppLocaleManager.
     */
    @JvmStatic
    fun requireGranted(context: Context, granted: Boolean) {
        if (!granted) {
            throw SecurityException(
                if (AppLocaleManager.isEnglish(context)) {
                    "Local network access is required for this connection. Allow Nearby devices in app permissions, then try again."
                } else {
                    "此连接需要局域网权限，请在应用权限中允许「附近的设备」后重试。"
                }
            )
        }
    }

    suspend fun requestForEndpoint(context: Context, rawUrl: String) {
        if (isGranted(context)) return
        // The URL is tested only when the permission is missing, so granted devices skip this
        // work.
        val localNetwork = withContext(Dispatchers.IO) { isLocalNetworkEndpoint(rawUrl) }
        if (!localNetwork) return
        requireGranted(context, request(context))
    }

    suspend fun requireForEndpoint(context: Context, rawUrl: String) {
        if (isGranted(context)) return
        val localNetwork = withContext(Dispatchers.IO) { isLocalNetworkEndpoint(rawUrl) }
        // Never prompts: a missing grant for a local endpoint fails immediately.
        if (localNetwork) requireGranted(context, false)
    }

    suspend fun requestForServer(context: Context) {
        requireGranted(context, request(context))
    }

    suspend fun request(context: Context): Boolean = requestMutex.withLock {
        // Rechecked under the lock, so a caller that waited behind another request returns true
        // without a second dialog.
        if (isGranted(context)) {
            return@withLock true
        }
        // The dialog starts on the main thread, and the coroutine suspends until the callback
        // resumes it with the result.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                PermissionRequest.requestPermissions(
                    context,
                    arrayOf("android.permission.ACCESS_LOCAL_NETWORK")
                ) { granted -> continuation.resume(granted) }
            }
        }
    }
}
