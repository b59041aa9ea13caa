/*
 * Stateless suspend helpers: one fetches an OAuth access token for the selected profile, one
 * publishes an available-commands update to a session, and one waits for a job.
 */
package com.agentclientprotocol.agent

import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthManager
import cn.com.cyvera.baselib.llm.chatgpt.ProtocolProfileSelectionContext
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSession
import com.agentclientprotocol.model.AvailableCommand
import com.agentclientprotocol.model.SessionUpdate
import kotlinx.coroutines.Job

internal class AgentSetHandlersBlock {

    /**
     * The token comes back untyped as Any?.
     */
    suspend fun accessToken(options: ProtocolProfileSelectionContext): Any? {
        return ChatGptOAuthManager.requireCoordinator().accessToken(options.profileId, options)
    }

    suspend fun publishAvailableCommands(session: XiaowanAgentSession) {
        // The update always carries a single default-constructed command.
        session.publishUpdate(session.sessionId, SessionUpdate.AvailableCommandsUpdate(listOf(AvailableCommand())))
    }

    /**
     * Returns even if the job failed or was cancelled; only cancelling the caller throws here.
     */
    suspend fun joinJob(job: Job) {
        job.join()
    }
}
