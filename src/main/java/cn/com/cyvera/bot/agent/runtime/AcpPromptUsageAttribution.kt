package cn.com.cyvera.bot.agent.runtime

data class AcpPromptUsageAttribution(
    val conversationId: Long?,
    val agentId: String,
    val model: String
) {
    // Hash and text form list the fields as agentId, conversationId, model.
    override fun hashCode(): Int {
        var result = agentId.hashCode()
        // A null conversationId contributes 0, so attributions that match without one still hash
        // alike.
        result = result * 31 + (conversationId?.hashCode() ?: 0)
        result = result * 31 + model.hashCode()
        return result
    }

    override fun toString(): String =
        "AcpPromptUsageAttribution(agentId=$agentId, conversationId=$conversationId, model=$model)"
}
