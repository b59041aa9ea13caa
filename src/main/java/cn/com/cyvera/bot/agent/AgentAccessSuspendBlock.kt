/*
 * Runs one account or AI-access operation picked by kind and returns it as Any?, so callers must
 * cast the result to suit the kind. Every kind except 1 reads OmniAccount state, and kinds 2 and 4
 * also query PlatformAiProvisioner.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.account.PlatformModelsUnavailableException
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner

private class AgentAccessSuspendBlock(val kind: Int) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> {
            // Refreshes the session only under platform access, so false means nothing was
            // refreshed.
            if (OmniAccount.currentAiRequestAccess().usesPlatform) {
                OmniAccount.repository().refreshSession()
                true
            } else false
        }
        // This block never completes normally.
        1 -> throw NullPointerException()
        2 -> {
            if (OmniAccount.currentAiRequestAccess().usesPlatform) {
                val status = PlatformAiProvisioner.ensureReadyStatus()
                // Without platform access the result is null, not an error; with it, a missing
                // default vision model throws.
                status.defaultVisionModelId
                    ?: throw PlatformModelsUnavailableException("官方服务当前没有可用的图片理解模型", null)
            } else null
        }
        3 -> {
            OmniAccount.repository().refreshSession()
            Unit
        }
        4 -> {
            val status = if (OmniAccount.currentAiRequestAccess().usesPlatform) {
                PlatformAiProvisioner.synchronize()
            } else {
                PlatformAiProvisioner.currentStatus
            }
            val access = OmniAccount.currentAiRequestAccess()
            // The status text counts as an error only under platform access with a non-ready
            // status; with usesPlatform true, ready false and no access reason, the map gets ready
            // false and the status text as unavailableReason.
            val platformError = status.statusText.takeIf {
                access.usesPlatform && !status.ready
            }
            mapOf(
                "mode" to access.mode?.wireValue,
                "ready" to (access.unavailableReason.isNullOrBlank() && platformError.isNullOrBlank()),
                "usesPlatform" to access.usesPlatform,
                "unavailableReason" to (access.unavailableReason ?: platformError)
            )
        }
        else -> {
            if (!OmniAccount.isConfigured()) {
                ""
            } else {
                val repository = OmniAccount.repository()
                if (!repository.isSignedIn()) {
                    ""
                } else repository.currentUser().email
            }
        }
    }
}
