/*
 * These are the HTTP handlers behind the web chat's workspace file panel: they list, read, write,
 * move, delete and download workspace entries. Each handler checks web chat auth first and returns
 * at once if `requireWebChatAuth` says no. A handler then asks `SkillLoader` for the current
 * workspace descriptor and turns client paths into `File`s with `workspaceManager.resolvePath`.
 * Missing files and rule violations are raised as `IllegalArgumentException`. Write, move and
 * delete publish a workspace change event only after the file operation has finished, and every
 * handler except download answers with JSON through `WebChatRoutes.respondJson`.
 */
package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.agent.SkillLoader
import cn.com.cyvera.bot.agent.bootstrapPayload
import cn.com.cyvera.bot.agent.filePayload
import cn.com.cyvera.bot.agent.publishWorkspaceChanged
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondFile
import io.ktor.server.routing.RoutingContext
import java.io.File

/**
 * With no `path` query parameter this returns the loader's bootstrap payload. Otherwise it lists
 * the resolved directory, either as its direct children or as a recursive walk.
 */
internal suspend fun RoutingContext.listWorkspaceEntries(loader: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) return
    val pathParam = call.request.queryParameters["path"]
    val recursive = WebChatRoutes.boolean(call.request.queryParameters, "recursive", false)
    val maxDepth = call.request.queryParameters["maxDepth"]?.toIntOrNull()
    val limit = call.request.queryParameters["limit"]?.toIntOrNull()

    val payload = if (pathParam.isNullOrBlank()) {
        loader.bootstrapPayload()
    } else {
        val descriptor = loader.getWorkspaceDescriptor()
        val dir = if (pathParam.isBlank()) {
            File(descriptor.androidRootPath)
        } else {
            loader.workspaceManager.resolvePath(pathParam, descriptor)
        }
        if (!dir.exists() || !dir.isDirectory) {
            throw IllegalArgumentException("目录不存在：${dir.absolutePath}")
        }
        // A `maxDepth` or `limit` that is zero, negative or not a number counts as absent, so
        // `limit=0` means no limit.
        val maxDepthValue = maxDepth?.takeIf { it > 0 }
        val limitValue = limit?.takeIf { it > 0 }
        val entries = if (recursive) {
            val walk = if (maxDepthValue != null) {
                // A walk counts the start directory as depth 0, so `maxDepth=1` yields the
                // directory plus its direct children.
                dir.walk(FileWalkDirection.TOP_DOWN).maxDepth(maxDepthValue)
            } else {
                dir.walk(FileWalkDirection.TOP_DOWN)
            }
            // A top-down walk yields the start directory first, so `drop(1)` removes it. The limit
            // applies after that, so `limit=5` returns five descendants in walk order, unsorted.
            val seq = walk.drop(1)
            (if (limitValue != null) seq.take(limitValue) else seq).toList()
        } else {
            // Directories come before files because `false` sorts before `true`, and names are
            // compared case-insensitively. If `listFiles` returns null, the listing is empty.
            val items = dir.listFiles()
                ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
                ?: emptyList()
            if (limitValue != null) items.take(limitValue) else items
        }
        linkedMapOf<String, Any?>(
            "path" to (loader.workspaceManager.shellPathForAndroid(dir) ?: dir.absolutePath),
            "androidPath" to dir.absolutePath,
            "items" to entries.map { loader.filePayload(it, descriptor) }
        )
    }
    WebChatRoutes.respondJson(call, payload)
}

internal suspend fun RoutingContext.readWorkspaceFile(loader: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) return
    val path = call.request.queryParameters["path"]
    if (path.isNullOrBlank()) {
        WebChatRoutes.respondJson(call, mapOf("error" to "MISSING_PATH"), HttpStatusCode.BadRequest)
        return
    }
    val maxChars = call.request.queryParameters["maxChars"]?.toIntOrNull()
    val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
    val lineStart = call.request.queryParameters["lineStart"]?.toIntOrNull()
    val lineCount = call.request.queryParameters["lineCount"]?.toIntOrNull()

    val descriptor = loader.getWorkspaceDescriptor()
    val file = loader.workspaceManager.resolvePath(path, descriptor)
    if (!file.exists() || !file.isFile) {
        throw IllegalArgumentException("文件不存在：${file.absolutePath}")
    }
    val content = file.readText(Charsets.UTF_8)
    val sliced = when {
        lineStart != null -> {
            // `lines()` also splits on CRLF, and the slice is rejoined with plain `\n` line
            // endings.
            val lines = content.lines()
            val startIndex = (lineStart - 1).coerceAtLeast(0).coerceAtMost(lines.size)
            val endIndex = lineCount?.let { (startIndex + it.coerceAtLeast(1)).coerceAtMost(lines.size) }
                ?: lines.size
            lines.subList(startIndex, endIndex).joinToString("\n")
        }
        // `offset` counts characters of the decoded text, not bytes.
        offset > 0 -> content.drop(offset.coerceAtLeast(0))
        else -> content
    }
    val finalContent = when {
        // `maxChars` caps the already sliced text, and a value of zero or less is ignored.
        // `truncated` is true only when this cap removed characters.
        maxChars != null -> maxChars.takeIf { it > 0 }?.let { sliced.take(it) } ?: sliced
        else -> sliced
    }
    WebChatRoutes.respondJson(
        call,
        linkedMapOf(
            "file" to loader.filePayload(file, descriptor),
            "content" to finalContent,
            "truncated" to (finalContent.length < sliced.length)
        )
    )
}

internal suspend fun RoutingContext.writeWorkspaceFile(loader: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) return
    val body = WebChatRoutes.receiveJson(call)
    // Values are turned into text with `toString()`. A missing `content` writes an empty file, or
    // appends nothing.
    val path = body["path"]?.toString().orEmpty()
    if (path.isBlank()) {
        WebChatRoutes.respondJson(call, mapOf("error" to "MISSING_PATH"), HttpStatusCode.BadRequest)
        return
    }
    val content = body["content"]?.toString().orEmpty()
    // Only a JSON boolean `true` turns on append mode; a string "true" is not equal to `true`.
    val append = body["append"] == true
    val descriptor = loader.getWorkspaceDescriptor()
    val file = loader.workspaceManager.resolvePath(path, descriptor)
    // Missing parent directories are created first. Without append, `writeText` replaces the whole
    // file.
    file.parentFile?.mkdirs()
    if (append) {
        file.appendText(content)
    } else {
        file.writeText(content)
    }
    loader.publishWorkspaceChanged(action = "write", file = file, descriptor = descriptor)
    WebChatRoutes.respondJson(call, loader.filePayload(file, descriptor))
}

internal suspend fun RoutingContext.moveWorkspaceEntry(loader: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) return
    val body = WebChatRoutes.receiveJson(call)
    val sourcePath = body["sourcePath"]?.toString().orEmpty()
    val targetPath = body["targetPath"]?.toString().orEmpty()
    if (sourcePath.isBlank() || targetPath.isBlank()) {
        WebChatRoutes.respondJson(call, mapOf("error" to "MISSING_PATH"), HttpStatusCode.BadRequest)
        return
    }
    val overwrite = body["overwrite"] == true
    val descriptor = loader.getWorkspaceDescriptor()
    val source = loader.workspaceManager.resolvePath(sourcePath, descriptor)
    val target = loader.workspaceManager.resolvePath(targetPath, descriptor)
    if (!source.exists()) {
        throw IllegalArgumentException("源文件不存在：${source.absolutePath}")
    }
    if (!overwrite && target.exists()) {
        throw IllegalArgumentException("目标已存在：${target.absolutePath}")
    }
    // `File.startsWith` compares whole path components after canonicalisation. This rejects moving
    // `/a` into `/a/b` and also moving an entry onto itself, while `/ab` still counts as outside
    // `/a`.
    if (target.canonicalFile.startsWith(source.canonicalFile)) {
        throw IllegalArgumentException("目标不能位于源路径内：${target.absolutePath}")
    }
    target.parentFile?.mkdirs()
    // With overwrite, an existing target is deleted first, so a directory target is replaced
    // rather than merged with the source.
    if (overwrite && target.exists()) {
        target.deleteRecursively()
    }
    // The move is a copy followed by a delete of the source. If the copy throws, the source is
    // left in place. The `source` payload in the response describes a path that has just been
    // removed.
    source.copyRecursively(target, overwrite = overwrite)
    source.deleteRecursively()
    loader.publishWorkspaceChanged(action = "move", file = target, descriptor = descriptor)
    WebChatRoutes.respondJson(
        call,
        linkedMapOf(
            "source" to loader.filePayload(source, descriptor),
            "target" to loader.filePayload(target, descriptor)
        )
    )
}

internal suspend fun RoutingContext.deleteWorkspaceEntry(loader: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) return
    val path = call.request.queryParameters["path"]
    if (path.isNullOrBlank()) {
        WebChatRoutes.respondJson(call, mapOf("error" to "MISSING_PATH"), HttpStatusCode.BadRequest)
        return
    }
    val recursive = WebChatRoutes.boolean(call.request.queryParameters, "recursive", false)
    val descriptor = loader.getWorkspaceDescriptor()
    val target = loader.workspaceManager.resolvePath(path, descriptor)
    if (!target.exists()) {
        throw IllegalArgumentException("路径不存在：${target.absolutePath}")
    }
    // Deleting a directory needs `recursive=true`. A false result from `delete` or
    // `deleteRecursively` is reported as an exception, not as a JSON error.
    if (target.isDirectory) {
        if (!recursive) {
            throw IllegalArgumentException("删除目录需要 recursive=true")
        }
        if (!target.deleteRecursively()) {
            throw IllegalArgumentException("删除失败：${target.absolutePath}")
        }
    } else {
        if (!target.delete()) {
            throw IllegalArgumentException("删除失败：${target.absolutePath}")
        }
    }
    loader.publishWorkspaceChanged(action = "delete", file = target, descriptor = descriptor)
    WebChatRoutes.respondJson(call, mapOf("success" to true))
}

internal suspend fun RoutingContext.downloadWorkspaceFile(loader: SkillLoader) {
    if (!McpServerManager.requireWebChatAuth(call)) return
    val path = call.request.queryParameters["path"]
    if (path.isNullOrBlank()) {
        WebChatRoutes.respondJson(call, mapOf("error" to "MISSING_PATH"), HttpStatusCode.BadRequest)
        return
    }
    val descriptor = loader.getWorkspaceDescriptor()
    val file = loader.workspaceManager.resolvePath(path, descriptor)
    if (!file.exists() || !file.isFile) {
        throw IllegalArgumentException("文件不存在：${file.absolutePath}")
    }
    loader.workspaceManager.guessMimeType(file)
    // The attachment disposition carries the file's name, so browsers save the file instead of
    // showing it inline.
    call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.name).toString()
    )
    call.respondFile(file)
}
