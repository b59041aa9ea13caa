package cn.com.cyvera.bot.agent

/**
 * One Function0 serving merged bodies. `$classId` picks the branch invoke runs, and each secondary
 * constructor fixes both the id and the slot order that branch reads back. (Ids 1 and 2 were copies of
 * camera2's checkSupported and Compose's SaveableHolder registration, library internals: left out.)
 */
internal class OmniAgentExecutorLambda0 private constructor(
    private val `$classId`: Int,
    private val `$f$0`: Any?,
    private val `$f$2`: Any?,
    private val `$f$3`: Any?,
    private val `$f$4`: Any?,
    private val `$f$5`: Any?,
    private val `$f$6`: Any?,
) : Function0<Any> {
    constructor(
        conversationHistoryRepository: AgentConversationHistoryRepository,
        executor: OmniAgentExecutor,
        modelOverride: AgentModelOverride?,
        userId: String,
        conversationId: String,
        workspaceManager: AgentWorkspaceManager,
        workspace: AgentWorkspaceDescriptor,
    ) : this(
        0,
        conversationHistoryRepository,
        modelOverride,
        userId,
        conversationId,
        workspaceManager,
        workspace,
    )

    override fun invoke(): Any {
        when (`$classId`) {
            0 -> {
                val workspaceManager = `$f$5` as AgentWorkspaceManager
                val workspace = `$f$6` as AgentWorkspaceDescriptor
                // The memory service is passed as a factory, so it is built only when the
                // compactor invokes it.
                return AgentConversationContextCompactor(
                    `$f$0` as AgentConversationHistoryRepository,
                    `$f$2` as AgentModelOverride?,
                    `$f$3` as String,
                    `$f$4` as String,
                    { WorkspaceMemoryService(workspaceManager.context, workspaceManager) },
                )
            }
            else -> throw IllegalStateException("OmniAgentExecutorLambda0: unknown id ${this.`$classId`}")
        }
    }
}
