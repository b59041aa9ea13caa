/*
 * Loads usage statistics for a Flutter method call on the IO dispatcher, then replies on the Main
 * dispatcher. The statistics map goes back through the result wrapper, and any exception goes back
 * as an error.
 */
package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun toolChannelReply(
    result: MethodResultWrapper,
    response: Map<*, *>
) {
    result.success(response)
}

internal class UsageStatisticsTask(
    private val call: MethodCall,
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) {
    private fun usageStatisticsFailure(result: MethodResultWrapper, e: Exception) {
        result.error("GET_USAGE_STATISTICS_FAILED", e.message, null)
    }

    suspend fun fetchStatistics() {
        try {
            val result = withContext(Dispatchers.IO) {
                // With manager as the receiver, loadUsageStatistics on the call can resolve to a
                // member extension of AssistsCoreManager.
                manager.run { call.loadUsageStatistics() }
            }
            withContext(Dispatchers.Main) { toolChannelReply(wrapper, result) }
        } catch (e: Exception) {
            // A failure in the load or in the reply lands here. It is reported with the fixed
            // GET_USAGE_STATISTICS_FAILED code and the exception's message, which may be null.
            withContext(Dispatchers.Main) { usageStatisticsFailure(wrapper, e) }
        }
    }
}
