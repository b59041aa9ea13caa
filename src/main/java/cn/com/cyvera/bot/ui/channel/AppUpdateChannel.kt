package cn.com.cyvera.bot.ui.channel

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.update.AppUpdateManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app-update channel ("cn.com.cyvera.bot/app_update"): checkAppUpdate {force} answers the
 * AppUpdateState map, installLatestApk downloads the latest APK and opens the system installer.
 */
class AppUpdateChannel(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(::handleMethodCall)
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        when (call.method) {
            "checkAppUpdate" -> scope.launch { checkForUpdate(context, call.argument<Boolean>("force") ?: false, wrapper) }
            "installLatestApk" -> scope.launch { installLatestApk(context, wrapper) }
            else -> wrapper.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/app_update"

        suspend fun checkForUpdate(context: Context, force: Boolean, result: MethodResultWrapper) {
            // runCatching catches every Throwable, so any failure becomes an error reply rather
            // than a crash.
            val outcome = runCatching {
                AppUpdateManager.checkNow(context, force).toMap()
            }
            outcome.onSuccess { map ->
                withContext(Dispatchers.Main) {
                    result.success(map)
                }
            }
            // A success has already been answered, so only a failure goes on to log and report; the
            // message may be null.
            val error = outcome.exceptionOrNull() ?: return
            OmniLog.e("AppUpdateChannel", "App update check failed", error)
            withContext(Dispatchers.Main) {
                result.error(error.message ?: error.javaClass.simpleName, null, null)
            }
        }

        /**
         * Sends exactly one reply on the main dispatcher: the result map on success, or INSTALL_FAILED
         * with the exception message after logging it. runCatching also catches cancellation, so a
         * cancelled install is reported as INSTALL_FAILED instead of being propagated.
         */
        suspend fun installLatestApk(context: Context, wrapper: MethodResultWrapper): Any? {
            val outcome = runCatching { AppUpdateManager.installLatestApk(context) }
            outcome.onSuccess { result ->
                withContext(Dispatchers.Main) { wrapper.success(result.toMap()) }
            }
            outcome.exceptionOrNull()?.let { e ->
                OmniLog.e("AppUpdateChannel", "Install latest apk failed", e)
                withContext(Dispatchers.Main) { wrapper.error("INSTALL_FAILED", e.message, null) }
            }
            return Unit
        }
    }
}
