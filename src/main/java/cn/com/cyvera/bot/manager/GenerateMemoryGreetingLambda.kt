/*
 * Runs memory-greeting inference through the manager with the given model and records, then sends
 * the greeting, or the caught exception, back through the result wrapper.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList

class GenerateMemoryGreetingLambda constructor(val manager: AssistsCoreManager,val model: String?,val records: ArrayList<Map<String, Any?>>?,val wrapper: MethodResultWrapper) {


    suspend fun generateMemoryGreeting() {
        try {
            val greeting = manager.inferMemoryGreeting(model, records)
            // Both replies switch to Dispatchers.Main, so the wrapper is called on the main thread
            // whichever dispatcher ran the inference.
            withContext(Dispatchers.Main) {
                wrapper.success(greeting)
            }
        }catch (e: Exception) {
            // Any Exception from inference lands here, including coroutine cancellation.
            OmniLog.e("[AssistsCoreManager]", "generateMemoryGreeting error: ${e.message}")
            withContext(Dispatchers.Main) {
                addQuickLogLambda(wrapper, e)
            }
        }
    }
}
