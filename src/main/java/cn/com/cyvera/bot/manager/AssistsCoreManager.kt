package cn.com.cyvera.bot.manager

import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.terminal.EmbeddedTerminalInitCoordinator
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's main Flutter channel ("cn.com.cyvera.bot/assists_core"): it dispatches each method to
 * its task, which replies through a MethodResultWrapper on the main thread.
 */
class AssistsCoreManager(val context: Context) {
    /** Runs the channel's tasks; each task replies on the main thread. */
    val mainJob: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var channel: MethodChannel? = null

    fun setChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(::handleMethodCall) }
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        when (call.method) {
            "getPrivilegedStatus", "setRootAccessEnabled", "requestRootAccess" -> handlePrivilegedCall(call, wrapper)
            "switchTerminalDistribution" -> mainJob.launch {
                EmbeddedTerminalInitCoordinator.switchTerminalDistribution(call, context, wrapper)
            }
            in MODEL_PROVIDER_METHODS -> handleModelProviderCall(call, wrapper)
            else -> wrapper.notImplemented()
        }
    }

    /** The text in the app's language: zh for Chinese, en for English. */
    fun t(zh: String, en: String): String = if (AppLocaleManager.isEnglish(context)) en else zh

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/assists_core"
    }
}
