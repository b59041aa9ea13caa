/*
 * Picks the agent that owns a request from the conversation mode, the agent asked for at spawn,
 * and the owners stored on the conversation and the session. The conversation owner wins over the
 * session owner, and the two must match when both are set. In normal or chat_only mode only
 * xiaowan-acp can be returned. A differing spawn request is not rejected; it is reported as a
 * conflict.
 */
package cn.com.cyvera.bot.agent

object AgentConversationModePolicy {
    /**
     * conflictWithAgentId holds the chosen owner when requestedAgentId named a different agent,
     * and is null otherwise.
     */
    data class HarnessResolution(
        val agentId: String,
        val requestedAgentId: String?,
        val conflictWithAgentId: String?
    )

    /**
     * Picks the agent that owns a request; throws when the conversation and session owners disagree
     * or when no owner can be found.
     */
    internal fun resolveHarness(
        conversationMode: String?,
        spawnSpecAgentId: String?,
        conversationAgentId: String?,
        sessionAgentId: String?
    ): HarnessResolution {
        val spawnAgentId = spawnSpecAgentId.normalizedAgentId()
        val conversationAgentId = conversationAgentId.normalizedAgentId()
        val persistedAgentId = sessionAgentId.normalizedAgentId()
        /**
         * The fixed id is normalized like the inputs so the equality checks compare like with
         * like, and the raw name is used if normalization gives null.
         */
        val xiaowanAgentId = "xiaowan-acp".normalizedAgentId()
            ?: "xiaowan-acp"
        if (
            conversationAgentId != null &&
            persistedAgentId != null &&
            conversationAgentId != persistedAgentId
        ) {
            throw IllegalArgumentException(
                "agent_owner_conflict: Conversation agent $conversationAgentId does not match session agent $persistedAgentId."
            )
        }
        val ownerAgentId = conversationAgentId ?: persistedAgentId
        val configuredMode = conversationMode?.trim()
        if (
            configuredMode != null &&
            (configuredMode.equals("normal", ignoreCase = true) ||
                configuredMode.equals("chat_only", ignoreCase = true))
        ) {
            if (ownerAgentId != null && ownerAgentId != xiaowanAgentId) {
                throw IllegalArgumentException(
                    "agent_owner_conflict: Xiaowan product mode cannot replace persisted agent $ownerAgentId."
                )
            }
            val conflict = xiaowanAgentId.takeIf { spawnAgentId != null && spawnAgentId != xiaowanAgentId }
            return HarnessResolution(xiaowanAgentId, spawnAgentId, conflict)
        }
        /**
         * With no owner and spawn "a", the result is "a" with no conflict; with owner "b" and
         * spawn "a", it is "b" with conflict "b".
         */
        val agentId = ownerAgentId ?: spawnAgentId
        if (agentId == null) {
            throw IllegalArgumentException(
                "agent_identity_required: Agent requests without a Conversation or Session owner must specify agentId."
            )
        }
        return HarnessResolution(
            agentId = agentId,
            requestedAgentId = spawnAgentId,
            conflictWithAgentId = ownerAgentId?.takeIf { spawnAgentId != null && spawnAgentId != ownerAgentId }
        )
    }

    private fun String?.normalizedAgentId(): String? = AgentConversationModePolicyKt.normalizedAgentId(this)
}
