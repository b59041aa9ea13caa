/*
 * Gates reads of stored conversations on the signed-in owner. read checks access, runs the loader,
 * then checks again with the owner captured beforehand, so an account switch mid-load throws.
 * Conversations with no bound owner pass unless their agent id is "na-cloud".
 */
package cn.com.cyvera.bot.agent.runtime

import android.content.Context

import kotlin.text.Regex

class NaConversationAccess(
    private val profiles: AcpAgentProfileStore,
    private val sessionFor: suspend (Long) -> String?,
    private val currentOwner: () -> String?
) {
    /**
     * Each session lookup builds a fresh profile store from the context.
     */
    constructor(context: Context) : this(
        AcpAgentProfileStore(context),
        { conversationId -> AcpAgentProfileStore(context).sessionForConversation(conversationId) },
        { currentOwnerPrefix(context)?.takeIf(String::isNotBlank) }
    )

    suspend fun canRead(conversationId: Long, owner: String? = currentOwner()): Boolean {
        return canReadStored(conversationId, sessionFor(conversationId), owner)
    }

    fun canReadStored(
        conversationId: Long,
        session: String?,
        owner: String?
    ): Boolean {
        val sessionOwner = sessionOwner(session)
        val storedOwner = profiles.naOwnerForConversation(conversationId)
        if (sessionOwner == null && storedOwner == null) {
            if (profiles.agentIdForConversation(conversationId) != "na-cloud") {
                return true
            }
        }
        // The owner parsed from the session wins over the stored owner reference.
        val boundOwner = sessionOwner ?: storedOwner
        // The owner must be non-null, still equal the live current owner and equal the bound
        // owner; a null bound owner never matches.
        return owner != null && owner == currentOwner() &&
            owner == boundOwner
    }

    suspend fun <T> read(conversationId: Long, load: suspend () -> T): T {
        val owner = captureOwner()
        // Failed checks throw IllegalStateException through error instead of returning.
        if (!canRead(conversationId, owner)) {
            error("请登录此云端会话所属的账号。")
        }
        val value = load()
        // The signed-in account may have changed while loading.
        if (!canRead(conversationId, owner)) {
            error("账号已切换，请重新打开会话。")
        }
        return value
    }

    fun captureOwner(): String? = currentOwner()

    companion object {
        @JvmField
        val sessionOwnerPattern = Regex("^na:[0-9a-f]{16}:")
    }
}
