package cn.com.cyvera.bot.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val PHONE_INFO_METHODS = setOf(
    "getUsageStatistics", "listRuntimeLogs", "clearRuntimeLogs", "getInstalledApplications",
    "getInstalledApplicationsWithIcons", "copyToClipboard", "getClipboardText",
)

/**
 * The main channel's phone information: usage statistics, the runtime log, the installed apps and
 * the clipboard (the README's channel table lists the arguments and replies).
 */
internal fun AssistsCoreManager.handlePhoneInfoCall(call: MethodCall, wrapper: MethodResultWrapper) {
    val manager = this
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    when (call.method) {
        "getUsageStatistics" -> mainJob.launch { UsageStatisticsTask(call, manager, wrapper).fetchStatistics() }
        "listRuntimeLogs" -> mainJob.launch {
            val limit = call.argument<Number>("limit")?.toInt() ?: 50
            if (limit in 1..200) {
                RuntimeLogsListing(manager, wrapper, limit).invoke(this)
            } else {
                val error = IllegalArgumentException("limit must be between 1 and 200")
                withContext(Dispatchers.Main, AssistsCoreManagerPostLLMChatLambda(wrapper, error, 23))
            }
        }
        "clearRuntimeLogs" -> mainJob.launch { clearRuntimeLogs(wrapper) }
        "getInstalledApplications" -> mainJob.launch { InstalledApplicationsTask(manager, wrapper).getInstalledApplications() }
        "getInstalledApplicationsWithIcons" -> mainJob.launch { InstalledApplicationsTask(manager, wrapper).loadInstalledApps() }
        "copyToClipboard" -> {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", call.argument<String>("text").orEmpty()))
            mainJob.launch(Dispatchers.Main, block = `AssistsCoreManager$copyToClipboard$1`(wrapper, 0))
        }
        "getClipboardText" -> GetClipboardTextLambda(
            wrapper,
            clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString(),
        ).run()
    }
}
