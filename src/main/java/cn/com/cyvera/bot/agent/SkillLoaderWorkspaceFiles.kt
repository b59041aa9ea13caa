package cn.com.cyvera.bot.agent

import cn.com.cyvera.bot.webchat.FlutterChatSyncBridge
import java.io.File

/**
 * A workspace file or folder as the web chat shows it: its name, the path the agent's shell sees
 * (/workspace/...), its Android path, and its kind, size and time.
 */
fun SkillLoader.filePayload(file: File, descriptor: AgentWorkspaceDescriptor): Map<String, Any?> = linkedMapOf(
    "name" to file.name,
    "path" to (workspaceManager.shellPathForAndroid(file) ?: file.absolutePath),
    "androidPath" to file.absolutePath,
    "workspaceId" to descriptor.id,
    "isDirectory" to file.isDirectory,
    "exists" to file.exists(),
    "size" to if (file.isFile) file.length() else 0L,
    "modifiedAt" to file.lastModified(),
    "mimeType" to if (file.isFile) workspaceManager.guessMimeType(file) else null,
)

/** The workspace the web chat opens with: its descriptor and the root folder's entries, folders first. */
fun SkillLoader.bootstrapPayload(): Map<String, Any?> {
    val descriptor = getWorkspaceDescriptor()
    val root = File(descriptor.androidRootPath)
    val items = root.listFiles().orEmpty().sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
    return linkedMapOf(
        "id" to descriptor.id,
        "path" to AgentWorkspaceManager.SHELL_ROOT,
        "androidPath" to root.absolutePath,
        "uriRoot" to descriptor.uriRoot,
        "items" to items.map { filePayload(it, descriptor) },
    )
}

/** Tells the web chat that a workspace entry changed (action: write, move, delete). */
fun SkillLoader.publishWorkspaceChanged(action: String, file: File, descriptor: AgentWorkspaceDescriptor) {
    FlutterChatSyncBridge.publish("workspace_changed", mapOf("action" to action, "file" to filePayload(file, descriptor)))
}
