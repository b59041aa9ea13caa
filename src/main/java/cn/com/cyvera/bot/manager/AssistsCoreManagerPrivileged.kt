package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.launch

/**
 * The main channel's privileged methods: getPrivilegedStatus → {provider, backend, label, generation,
 * availableActions, root: {enabled, status, granted}}; setRootAccessEnabled {enabled} and
 * requestRootAccess → the root snapshot {enabled, status, granted} after the root check.
 */
internal fun AssistsCoreManager.handlePrivilegedCall(call: MethodCall, wrapper: MethodResultWrapper) {
    val manager = PrivilegedCapabilityManager.get(context)
    mainJob.launch {
        try {
            wrapper.success(
                when (call.method) {
                    "setRootAccessEnabled" -> manager.root.setEnabled(call.argument<Boolean>("enabled") == true).toMap()
                    "requestRootAccess" -> requestRootAccess(context)
                    else -> manager.getStatus().let { status ->
                        mapOf(
                            "provider" to status.provider.name,
                            "backend" to status.backend.name,
                            "label" to status.label,
                            "generation" to status.generation,
                            "availableActions" to status.availableActions.map { it.action },
                            "root" to manager.root.snapshot.toMap()
                        )
                    }
                }
            )
        } catch (e: Exception) {
            wrapper.error("PRIVILEGED_FAILED", e.message ?: e.toString(), null)
        }
    }
}
