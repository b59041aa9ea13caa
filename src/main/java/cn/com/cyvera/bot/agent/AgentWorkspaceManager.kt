package cn.com.cyvera.bot.agent

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import java.io.File
import java.net.URLConnection
import java.util.Locale
import java.util.UUID

/**
 * The agent's workspace on the phone: one shared root (`<filesDir>/workspace`, seen as `/workspace`
 * by the agent and its shell) holding the user's files and the agent's own `.omnibot` folder with
 * skills, memory and attachments.
 */
class AgentWorkspaceManager(context: Context) {
    val context: Context = context.applicationContext ?: context

    val rootDir: File = File(this.context.filesDir, "workspace")
    val skillsDir: File = File(rootDir, ".omnibot/skills")
    val memoryDir: File = File(rootDir, ".omnibot/memory")
    val shortMemoryDir: File = File(memoryDir, "short-memories")
    @JvmField
    val longMemoryFile: File = File(memoryDir, "MEMORY.md")
    val attachmentsDir: File = File(rootDir, ".omnibot/attachments")

    /** The shared workspace as the agent sees it: its root and current directory are both the root. */
    fun workspaceDescriptor(): AgentWorkspaceDescriptor =
        AgentWorkspaceDescriptor("shared", rootDir.absolutePath, Uri.fromFile(rootDir).toString(), rootDir.absolutePath)

    /** Creates the workspace's folders and, when missing, the long-term memory file from its template. */
    fun ensureRuntimeDirectories() {
        listOf(rootDir, skillsDir, shortMemoryDir, attachmentsDir).forEach { dir ->
            check(dir.isDirectory || dir.mkdirs()) { "无法创建工作区目录：${dir.absolutePath}" }
        }
        if (!longMemoryFile.exists()) {
            longMemoryFile.writeText(
                AgentWorkspaceManagerKt.defaultLongMemoryTemplate.resolve(AppLocaleManager.resolvePromptLocale(context)) + "\n",
            )
        }
    }

    /**
     * The file a path names: `/workspace/...` (the shell's view), an absolute Android path, or a path
     * relative to the workspace's current directory. A path leading outside the root is refused.
     */
    fun resolvePath(path: String, workspace: AgentWorkspaceDescriptor = workspaceDescriptor()): File {
        val raw = path.trim()
        val root = File(workspace.androidRootPath).canonicalFile
        val file = when {
            raw == SHELL_ROOT || raw.startsWith("$SHELL_ROOT/") -> File(root, raw.removePrefix(SHELL_ROOT))
            raw.startsWith("/") -> File(raw)
            else -> File(workspace.androidCurrentCwd, raw)
        }.canonicalFile
        require(file == root || file.path.startsWith(root.path + File.separator)) { "路径超出工作区：$path" }
        return file
    }

    /** The path the agent's shell sees for a file under the root (`/workspace/...`); null outside it. */
    fun shellPathForAndroid(file: File): String? {
        val root = rootDir.canonicalFile
        val target = file.canonicalFile
        return when {
            target == root -> SHELL_ROOT
            target.path.startsWith(root.path + File.separator) -> SHELL_ROOT + target.path.substring(root.path.length)
            else -> null
        }
    }

    fun guessMimeType(file: File): String {
        val extension = file.extension.lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(file.name)
            ?: when (extension) {
                "md" -> "text/markdown"
                "json" -> "application/json"
                else -> "application/octet-stream"
            }
    }

    /** Keeps a long text out of the model's context: written to `.omnibot/offload/<workspace id>/`, answered as its artifact. */
    fun writeOffload(workspaceId: String, extension: String, text: String): WorkspaceArtifact {
        val file = File(rootDir, ".omnibot/offload/$workspaceId/${UUID.randomUUID()}.$extension")
        file.parentFile?.mkdirs()
        file.writeText(text)
        return buildArtifactForFile(file, "offload", file.name)
    }

    /** A workspace file handed to the chat as a tool's artifact. */
    fun buildArtifactForFile(file: File, tool: String, label: String): WorkspaceArtifact {
        val mimeType = guessMimeType(file)
        return WorkspaceArtifact(
            name = file.name,
            label = label.ifBlank { file.name },
            tool = tool,
            mimeType = mimeType,
            size = file.length(),
            uri = Uri.fromFile(file).toString(),
            workspacePath = shellPathForAndroid(file) ?: file.absolutePath,
        )
    }

    data class WorkspaceArtifact(
        val name: String,
        val label: String,
        val tool: String,
        val mimeType: String,
        val size: Long,
        val uri: String,
        val workspacePath: String,
    ) {
        /** Markdown that shows the file in a reply: an image for images, else a link. */
        val renderMarkdown: String
            get() = (if (mimeType.startsWith("image/")) "!" else "") + "[$label]($uri)"

        fun toPayload(): Map<String, Any?> = mapOf(
            "name" to name, "label" to label, "tool" to tool, "mimeType" to mimeType, "size" to size,
            "uri" to uri, "path" to workspacePath, "renderMarkdown" to renderMarkdown,
        )
    }

    /** A folder outside the workspace that the agent's shell sees inside it. */
    class WorkspaceMountLink(@JvmField val sourceDir: File)

    companion object {
        const val SHELL_ROOT = "/workspace"
    }
}
