package cn.com.cyvera.bot.agent.personal

import android.content.Context

/** Opens the access screen for a capability the agent asked for and waits until the user has left it. */
object ContextSensorPermissionController {
    /** True when, after the access screen has closed, the capability (of the given media kind) can be used. */
    suspend fun requestAndAwaitAccess(context: Context, capabilityId: String, kind: String?): Boolean =
        requestPersonalAccess(context, capabilityId, false) &&
            PersonalContextAccess(context).canAccess(capabilityId, kind)
}
