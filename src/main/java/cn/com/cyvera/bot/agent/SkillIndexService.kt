package cn.com.cyvera.bot.agent

import android.content.Context
import cn.com.cyvera.baselib.http.OkHttpManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The skills of the workspace (`.omnibot/skills/<id>/SKILL.md`): listing them for the settings
 * screen, installing a skill package (a zip), switching skills on and off, deleting them, and
 * syncing the official skills repository.
 */
class SkillIndexService(context: Context, val workspaceManager: AgentWorkspaceManager) {
    private val appContext: Context = context.applicationContext ?: context
    private val registry by lazy { SkillRegistryStore(appContext) }

    fun listSkillsForManagement(): List<SkillIndexEntry> {
        workspaceManager.ensureRuntimeDirectories()
        val states = registry.entries()
        return workspaceManager.skillsDir.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .mapNotNull { entryFor(it, states[it.name]) }
            .sortedBy { it.id }
    }

    /**
     * Installs the skill in a zip: the archive is unpacked into a staging folder (refusing paths
     * outside it), its SKILL.md found at the top or in one folder, and the skill moved to the folder
     * named by its slug, replacing an older copy. A new skill is on.
     */
    fun installSkillPackage(zip: File): SkillIndexEntry {
        require(zip.isFile) { "技能包不存在：${zip.path}" }
        workspaceManager.ensureRuntimeDirectories()
        val staging = File(workspaceManager.skillsDir, ".import-${System.nanoTime()}").canonicalFile
        try {
            check(staging.mkdirs()) { "无法创建技能导入目录" }
            AgentSkillPackageImporter.extract(zip, staging)
            val skillFile = staging.walkTopDown().maxDepth(2)
                .filter { it.isFile && it.name == "SKILL.md" }.minByOrNull { it.path.length }
                ?: throw IllegalArgumentException("技能包中没有 SKILL.md")
            val sourceDir = skillFile.parentFile!!
            val name = parseSkillFile(skillFile.readText()).frontmatter["name"]?.toString()?.takeIf { it.isNotBlank() }
            val id = (name ?: sourceDir.name.takeIf { sourceDir != staging } ?: zip.nameWithoutExtension).makeSlug()
            val target = File(workspaceManager.skillsDir, id)
            target.deleteRecursively()
            check(sourceDir.renameTo(target)) { "无法安装技能：$id" }
            registry.put(id, SkillRegistryEntry("installed", true))
            return requireNotNull(entryFor(target, registry.entries()[id]))
        } finally {
            staging.deleteRecursively()
        }
    }

    fun setSkillEnabled(id: String, enabled: Boolean): SkillIndexEntry {
        val dir = skillDir(id)
        registry.put(dir.name, (registry.entries()[dir.name] ?: SkillRegistryEntry("workspace", true)).copy(enabled = enabled))
        return requireNotNull(entryFor(dir, registry.entries()[dir.name])) { "技能不存在：$id" }
    }

    /** Removes the skill's folder; false when there was no such skill. */
    fun deleteSkill(id: String): Boolean {
        val dir = runCatching { skillDir(id) }.getOrNull() ?: return false
        registry.put(dir.name, null)
        return dir.deleteRecursively()
    }

    private fun skillDir(id: String): File {
        val dir = File(workspaceManager.skillsDir, id.trim())
        require(id.isNotBlank() && dir.parentFile == workspaceManager.skillsDir && File(dir, "SKILL.md").isFile) { "技能不存在：$id" }
        return dir
    }

    private fun entryFor(dir: File, state: SkillRegistryEntry?): SkillIndexEntry? {
        val skillFile = File(dir, "SKILL.md").takeIf { it.isFile } ?: return null
        val frontmatter = parseSkillFile(skillFile.readText()).frontmatter
        return SkillIndexEntry(
            id = dir.name,
            skillName = frontmatter["name"]?.toString()?.takeIf { it.isNotBlank() } ?: dir.name,
            description = frontmatter["description"]?.toString().orEmpty(),
            tags = (frontmatter["tags"] as? List<*>)?.map { it.toString() },
            metadata = frontmatter.filterKeys { it !in setOf("name", "description", "tags") }.mapKeys { it.key.toString() },
            localPath = dir.absolutePath,
            shellPath = workspaceManager.shellPathForAndroid(dir) ?: dir.absolutePath,
            skillFilePath = skillFile.absolutePath,
            shellSkillFilePath = workspaceManager.shellPathForAndroid(skillFile) ?: skillFile.absolutePath,
            hasScripts = File(dir, "scripts").isDirectory,
            hasReferences = File(dir, "references").isDirectory,
            hasAssets = File(dir, "assets").isDirectory,
            hasEvals = File(dir, "evals").isDirectory,
            enabled = state?.enabled ?: true,
            source = if (state?.installState == "installed") "imported" else "workspace",
            protectedSkill = false,
        )
    }

    /**
     * Downloads the official skills repository's archive (the address is the `Settings` preference
     * `official_skills_repository_url`) and unpacks it into `.omnibot/skills/.official`, replacing
     * the last copy.
     */
    suspend fun syncOfficialSkillsRepository(): OfficialSkillsSyncResult = withContext(Dispatchers.IO) {
        val url = appContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .getString("official_skills_repository_url", null)?.trim().orEmpty()
        check(url.isNotEmpty()) { "官方技能仓库地址未配置" }
        workspaceManager.ensureRuntimeDirectories()
        val root = File(workspaceManager.skillsDir, ".official")
        val action = if (root.isDirectory) "update" else "install"
        val archive = File(appContext.cacheDir, "official-skills.zip")
        OkHttpManager.client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            check(response.isSuccessful) { "下载官方技能仓库失败：HTTP ${response.code}" }
            archive.outputStream().use { response.body.byteStream().copyTo(it) }
        }
        root.deleteRecursively()
        root.mkdirs()
        try {
            AgentSkillPackageImporter.extract(archive, root.canonicalFile)
        } finally {
            archive.delete()
        }
        val skills = root.walkTopDown().filter { it.isFile && it.name == "SKILL.md" }.map { file ->
            val frontmatter = parseSkillFile(file.readText()).frontmatter
            val dir = file.parentFile!!
            AgentSkillEntry(dir.name, frontmatter["name"]?.toString() ?: dir.name, frontmatter["description"]?.toString().orEmpty(), dir.absolutePath)
        }.sortedBy { it.id }.toList()
        OfficialSkillsSyncResult(
            action = action,
            repositoryUrl = url,
            rootPath = root.absolutePath,
            shellRootPath = workspaceManager.shellPathForAndroid(root) ?: root.absolutePath,
            skillCount = skills.size,
            skills = skills,
            output = "${skills.size} skills from $url",
        )
    }

    companion object {
        /** SKILL.md's YAML frontmatter (plain `key: value` lines, `[a, b]` lists) and the body after it. */
        fun parseSkillFile(text: String): ParsedSkillFile {
            val lines = text.removePrefix("\uFEFF").lines()
            if (lines.firstOrNull()?.trim() != "---") return ParsedSkillFile(text, emptyMap<String, Any?>())
            val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
            if (end < 0) return ParsedSkillFile(text, emptyMap<String, Any?>())
            val frontmatter = lines.subList(1, end + 1).mapNotNull { line ->
                val key = line.substringBefore(':', "").trim().takeIf { it.isNotEmpty() && !line.startsWith(" ") }
                    ?: return@mapNotNull null
                val raw = line.substringAfter(':').trim()
                val value: Any = if (raw.startsWith("[") && raw.endsWith("]")) {
                    raw.removeSurrounding("[", "]").split(',').map { it.trim().trim('"', '\'') }.filter { it.isNotEmpty() }
                } else {
                    raw.trim('"', '\'')
                }
                key to value
            }.toMap()
            return ParsedSkillFile(lines.drop(end + 2).joinToString("\n").trim(), frontmatter)
        }
    }
}
