/*
 * Bundles a sync's action, repository URL, root paths, skill list, skill count and output text.
 */
package cn.com.cyvera.bot.agent

data class OfficialSkillsSyncResult(
    val action: String,
    val repositoryUrl: String,
    val rootPath: String,
    val shellRootPath: String,
    val skillCount: Int,
    val skills: List<AgentSkillEntry>,
    val output: String
)
