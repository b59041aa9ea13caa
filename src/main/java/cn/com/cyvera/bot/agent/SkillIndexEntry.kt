package cn.com.cyvera.bot.agent

import java.io.File

/**
 * One skill of the workspace's skills folder (`<id>/SKILL.md` with its frontmatter), with the paths
 * the app and the agent's shell see and the switches the user set.
 */
data class SkillIndexEntry(
    @JvmField val id: String,
    val skillName: String,
    val description: String,
    val tags: List<String>?,
    val metadata: Map<String, Any?>,
    val localPath: String,
    val shellPath: String,
    val skillFilePath: String,
    val shellSkillFilePath: String,
    val hasScripts: Boolean,
    val hasReferences: Boolean,
    val hasAssets: Boolean,
    val hasEvals: Boolean,
    val enabled: Boolean,
    val source: String,
    val protectedSkill: Boolean,
) {
    /** True when the skill's SKILL.md is on disk. */
    @JvmField
    val installed: Boolean = File(skillFilePath).isFile

    val rootPath: String get() = localPath
}

/** What the registry keeps of a skill: how it got there (or that it was removed) and whether it is on. */
data class SkillRegistryEntry(
    val installState: String,
    val enabled: Boolean,
)

/** A skill of the official skills repository after a sync. */
data class AgentSkillEntry(
    val id: String,
    val name: String,
    val description: String,
    val path: String,
)
