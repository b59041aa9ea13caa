package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class NaCloudRuntime(
    val context: Context,
    val scope: CoroutineScope,
    val bindingRepository: AgentRuntimeBindingRepository,
    val acpAgentProfileStore: AcpAgentProfileStore,
    val emitEvent: (Map<String, Any?>) -> Unit,
) {

    /** Coroutine context element tagging work with the connection revision it belongs to. */
    class ConnectionRevision(val value: Long) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<ConnectionRevision>
    }
}
