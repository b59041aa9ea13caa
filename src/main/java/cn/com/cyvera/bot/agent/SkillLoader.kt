package cn.com.cyvera.bot.agent

import android.content.Context

/**
 * The workspace side of the files web chat browses and edits: the workspace and its descriptor,
 * through which request paths are resolved.
 */
class SkillLoader(context: Context) {
    val workspaceManager: AgentWorkspaceManager = AgentWorkspaceManager(context)

    fun getWorkspaceDescriptor(): AgentWorkspaceDescriptor {
        workspaceManager.ensureRuntimeDirectories()
        return workspaceManager.workspaceDescriptor()
    }
}
