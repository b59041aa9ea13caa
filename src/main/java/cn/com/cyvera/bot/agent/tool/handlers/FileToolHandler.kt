package cn.com.cyvera.bot.agent.tool.handlers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolDefinitions
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.AgentWorkspaceDescriptor
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.tool.AgentCapabilityToolDefinition
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The workspace file tools (file_*) and the phone actions: dialer, SMS and e-mail drafts, links,
 * apps, settings pages, sharing, the camera and the clipboard. A phone action hands its intent to
 * the system app and reports what it opened; nothing is sent or called by the agent itself.
 */
class FileToolHandler(val helper: AgentToolHandlerHelper, private val workspaceManager: AgentWorkspaceManager) : ToolHandler {
    override val toolNames: Set<String> = FILE_TOOLS + PHONE_TOOLS.keys

    private val context: Context get() = helper.context

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any? {
        fun text(key: String): String? = (arguments[key] as? JsonPrimitive)?.contentOrNull
        fun flag(key: String): Boolean = (arguments[key] as? JsonPrimitive)?.booleanOrNull == true
        fun number(key: String): Int? = (arguments[key] as? JsonPrimitive)?.intOrNull
        val workspace = environment.workspaceDescriptor
        return when (val name = toolCall.function.name) {
            "phone_open_dialer" -> openDialer(text("phoneNumber").orEmpty())
            "phone_compose_sms" -> composeSms(arguments)
            "phone_compose_email" -> composeEmail(arguments)
            "phone_open_url" -> openUrl(text("url").orEmpty())
            "phone_launch_app" -> launchApp(text("packageName").orEmpty())
            "phone_open_settings" -> openSettings(arguments)
            "phone_share_text" -> shareText(text("text").orEmpty())
            "phone_save_downloads" -> saveToDownloads(workspace, text("path").orEmpty(), text("fileName"))
            "phone_share_file" -> shareFile(workspace, text("path").orEmpty())
            "phone_open_camera" -> openCapture(text("mode") ?: "photo", text("outputPath")?.let { resolve(workspace, it) })
            "phone_clipboard_read" -> clipboardRead()
            "phone_clipboard_write" -> clipboardWrite(text("text").orEmpty())
            "phone_screen_inspect" -> inspectScreen(arguments)
            "device_control" -> control(text("target").orEmpty(), (arguments["enabled"] as? JsonPrimitive)?.booleanOrNull, scopedToolCall)
            else -> withContext(Dispatchers.IO) {
                when (name) {
                    "file_list" -> listFiles(workspace, resolve(workspace, text("path") ?: "."), flag("recursive"), number("maxEntries"))
                    "file_read" -> readFile(workspace, resolve(workspace, text("path")!!), number("offset"), number("limit"))
                    "file_write" -> resolve(workspace, text("path")!!).let { file ->
                        file.parentFile?.mkdirs()
                        if (flag("append")) file.appendText(text("content")!!) else file.writeText(text("content")!!)
                        mapOf("success" to true, "path" to shellPath(workspace, file), "bytes" to file.length(), "appended" to flag("append"))
                    }
                    "file_edit" -> editFile(workspace, resolve(workspace, text("path")!!), text("oldText")!!, text("newText")!!, flag("replaceAll"))
                    "file_search" -> searchFiles(workspace, resolve(workspace, text("path") ?: "."), text("query")!!, flag("caseSensitive"), number("maxResults"))
                    "file_stat" -> resolve(workspace, text("path")!!).let { file ->
                        mapOf("success" to true, "exists" to file.exists()) + (if (file.exists()) entry(workspace, file) else mapOf("path" to shellPath(workspace, file)))
                    }
                    else -> moveFile(workspace, resolve(workspace, text("sourcePath")!!), resolve(workspace, text("targetPath")!!), flag("overwrite"))
                }
            }
        }
    }

    /** The current screen's nodes matching the query (all without one), read through the accessibility service. */
    suspend fun inspectScreen(arguments: JsonObject?): Map<String, Any?> =
        PhoneScreenReader.inspect(context, (arguments?.get("query") as? JsonPrimitive)?.contentOrNull, (arguments?.get("limit") as? JsonPrimitive)?.intOrNull)

    // ---- workspace files ----

    /** The workspace file a path names (see AgentWorkspaceManager.resolvePath); a place outside it is refused. */
    private fun resolve(workspace: AgentWorkspaceDescriptor, path: String): File = workspaceManager.resolvePath(path, workspace)

    private fun shellPath(workspace: AgentWorkspaceDescriptor, file: File): String = workspaceManager.shellPathForAndroid(file) ?: file.path

    private fun entry(workspace: AgentWorkspaceDescriptor, file: File): Map<String, Any?> = mapOf(
        "name" to file.name,
        "path" to shellPath(workspace, file),
        "type" to if (file.isDirectory) "directory" else "file",
        "size" to if (file.isFile) file.length() else null,
        "modifiedAt" to file.lastModified(),
    )

    private fun listFiles(workspace: AgentWorkspaceDescriptor, dir: File, recursive: Boolean, maxEntries: Int?): Map<String, Any?> {
        require(dir.isDirectory) { "目录不存在：${shellPath(workspace, dir)}" }
        val files = (if (recursive) dir.walkTopDown().drop(1).toList() else dir.listFiles().orEmpty().toList())
            .sortedWith(compareBy({ !it.isDirectory }, { it.path }))
        val shown = maxEntries?.let { files.take(it.coerceAtLeast(0)) } ?: files
        return mapOf(
            "success" to true,
            "path" to shellPath(workspace, dir),
            "total" to files.size,
            "truncated" to (shown.size < files.size),
            "entries" to shown.map { entry(workspace, it) },
        )
    }

    private fun readFile(workspace: AgentWorkspaceDescriptor, file: File, offset: Int?, limit: Int?): Map<String, Any?> {
        require(file.isFile) { "文件不存在：${shellPath(workspace, file)}" }
        val lines = file.readLines()
        val start = (offset ?: 1).coerceAtLeast(1)
        val selected = lines.drop(start - 1).let { rest -> limit?.let { rest.take(it.coerceAtLeast(0)) } ?: rest }
        return mapOf(
            "success" to true,
            "path" to shellPath(workspace, file),
            "totalLines" to lines.size,
            "startLine" to start,
            "endLine" to start + selected.size - 1,
            "content" to selected.joinToString("\n"),
        )
    }

    private fun editFile(workspace: AgentWorkspaceDescriptor, file: File, oldText: String, newText: String, replaceAll: Boolean): Map<String, Any?> {
        require(file.isFile) { "文件不存在：${shellPath(workspace, file)}" }
        require(oldText.isNotEmpty()) { "oldText 不能为空" }
        val content = file.readText()
        val count = content.split(oldText).size - 1
        require(count > 0) { "未找到要替换的原文" }
        require(replaceAll || count == 1) { "原文出现 $count 次，请提供更多上下文或设置 replaceAll" }
        file.writeText(if (replaceAll) content.replace(oldText, newText) else content.replaceFirst(oldText, newText))
        return mapOf("success" to true, "path" to shellPath(workspace, file), "replacements" to count)
    }

    /** Names, then text lines, containing the query; files over 1 MiB are matched by name only. */
    private fun searchFiles(workspace: AgentWorkspaceDescriptor, dir: File, query: String, caseSensitive: Boolean, maxResults: Int?): Map<String, Any?> {
        require(dir.isDirectory) { "目录不存在：${shellPath(workspace, dir)}" }
        val matches = mutableListOf<Map<String, Any?>>()
        val limit = maxResults?.coerceAtLeast(1) ?: Int.MAX_VALUE
        for (file in dir.walkTopDown().drop(1)) {
            if (matches.size >= limit) break
            if (file.name.contains(query, !caseSensitive)) {
                matches += mapOf("path" to shellPath(workspace, file), "match" to "name")
            }
            if (!file.isFile || file.length() > 1 shl 20) continue
            file.useLines { lines ->
                lines.forEachIndexed { index, line ->
                    if (matches.size < limit && line.contains(query, !caseSensitive)) {
                        matches += mapOf("path" to shellPath(workspace, file), "match" to "content", "line" to index + 1, "text" to line.take(500))
                    }
                }
            }
        }
        return mapOf("success" to true, "path" to shellPath(workspace, dir), "query" to query, "count" to matches.size, "matches" to matches)
    }

    private fun moveFile(workspace: AgentWorkspaceDescriptor, source: File, target: File, overwrite: Boolean): Map<String, Any?> {
        require(source.exists()) { "源文件不存在：${shellPath(workspace, source)}" }
        require(overwrite || !target.exists()) { "目标已存在：${shellPath(workspace, target)}" }
        target.parentFile?.mkdirs()
        val samePath = source.canonicalFile == target.canonicalFile
        val backup = if (!samePath && target.exists()) File(target.absoluteFile.parentFile, ".${target.name}.${System.nanoTime()}.bak") else null
        if (backup != null) check(target.renameTo(backup)) { "无法移动：${shellPath(workspace, source)}" }
        val moved = samePath || source.renameTo(target)
        if (!moved) backup?.renameTo(target)
        check(moved) { "无法移动：${shellPath(workspace, source)}" }
        backup?.deleteRecursively()
        return mapOf("success" to true, "sourcePath" to shellPath(workspace, source), "targetPath" to shellPath(workspace, target))
    }

    // ---- phone actions ----

    /** Starts the system screen the intent names, from the app's context (a new task). */
    private suspend fun start(intent: Intent, result: Map<String, Any?>): Map<String, Any?> = withContext(Dispatchers.Main) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        mapOf("success" to true, "action" to intent.action, "data" to intent.dataString) + result
    }

    suspend fun openDialer(phoneNumber: String): Map<String, Any?> {
        val number = phoneNumber.filter { it.isDigit() || it in "+*#,;" }
        require(number.isNotEmpty()) { "phoneNumber 不能为空" }
        return start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))), mapOf("phoneNumber" to number, "dialerOpened" to true, "called" to false))
    }

    suspend fun composeSms(arguments: JsonObject): Map<String, Any?> {
        val recipients = list(arguments, "phoneNumbers") + listOfNotNull((arguments["phoneNumber"] as? JsonPrimitive)?.contentOrNull)
        val body = (arguments["body"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipients.joinToString(";") { Uri.encode(it) })).putExtra("sms_body", body)
        return start(intent, mapOf("recipients" to recipients, "body" to body, "draftOpened" to true, "sent" to false))
    }

    suspend fun composeEmail(arguments: JsonObject): Map<String, Any?> {
        val to = list(arguments, "to")
        val subject = (arguments["subject"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val body = (arguments["body"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        return start(intent, mapOf("to" to to, "subject" to subject, "draftOpened" to true, "sent" to false))
    }

    suspend fun openUrl(url: String): Map<String, Any?> {
        val uri = Uri.parse(url.trim())
        require(uri.scheme == "http" || uri.scheme == "https") { "只支持 http(s) 链接" }
        return start(Intent(Intent.ACTION_VIEW, uri), mapOf("url" to uri.toString()))
    }

    suspend fun launchApp(packageName: String): Map<String, Any?> {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName.trim())
            ?: return mapOf("success" to false, "code" to "app_not_found", "packageName" to packageName, "message" to "未找到可启动的应用：$packageName")
        return start(intent, mapOf("packageName" to packageName, "launched" to true))
    }

    suspend fun openSettings(arguments: JsonObject): Map<*, *> = withContext(Dispatchers.Main) {
        PhoneSettingsActions.open(
            context,
            (arguments["page"] as? JsonPrimitive)?.contentOrNull ?: "home",
            (arguments["packageName"] as? JsonPrimitive)?.contentOrNull,
        )
    }

    suspend fun shareText(text: String): Map<String, Any?> {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        return start(Intent.createChooser(send, null), mapOf("shareSheetOpened" to true, "sent" to false))
    }

    /** Copies a workspace file into the phone's Downloads (Download/Caiyai), answering its content URI. */
    suspend fun saveToDownloads(workspace: AgentWorkspaceDescriptor, path: String, fileName: String?): Map<String, Any?> {
        val download = PhoneDownloadsSave(context, path, workspaceManager, fileName, workspace).save()
        return mapOf(
            "success" to true, "uri" to download.uri.toString(), "fileName" to download.fileName,
            "mimeType" to download.mimeType, "bytes" to download.bytes,
        )
    }

    /** Shares a workspace file: it is saved to Downloads first, and its content URI offered to the share sheet. */
    suspend fun shareFile(workspace: AgentWorkspaceDescriptor, path: String): Map<String, Any?> {
        val download = PhoneDownloadsSave(context, path, workspaceManager, null, workspace).save()
        val send = Intent(Intent.ACTION_SEND).setType(download.mimeType).putExtra(Intent.EXTRA_STREAM, download.uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return start(Intent.createChooser(send, null), mapOf("uri" to download.uri.toString(), "fileName" to download.fileName, "shareSheetOpened" to true, "sent" to false))
    }

    /** The camera app for a photo or a video, saving into the workspace file given (else the camera's own place). */
    suspend fun openCapture(mode: String, output: File?): Map<String, Any?> {
        val intent = Intent(if (mode == "video") MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        output?.let {
            it.parentFile?.mkdirs()
            // Another app can write a workspace file only through a content URI that grants it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        return start(intent, mapOf("mode" to mode, "cameraOpened" to true, "captured" to false))
    }

    suspend fun clipboardRead(): Map<String, Any?> = withContext(Dispatchers.Main) {
        val text = context.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        mapOf("success" to true, "text" to text, "empty" to text.isEmpty())
    }

    suspend fun clipboardWrite(text: String): Map<String, Any?> = withContext(Dispatchers.Main) {
        val clipboard = checkNotNull(context.getSystemService(ClipboardManager::class.java)) { "剪贴板不可用" }
        clipboard.setPrimaryClip(ClipData.newPlainText("Caiyai", text))
        mapOf("success" to true, "length" to text.length)
    }

    /** Wi-Fi and Bluetooth open their settings panel (the app cannot switch them); the clipboard target reads it. */
    suspend fun control(target: String, enabled: Boolean?, callback: AgentCallback): Map<*, *> = when (target) {
        "clipboard" -> clipboardRead()
        "wifi", "bluetooth" -> withContext(Dispatchers.Main) {
            PhoneSettingsActions.open(context, target, null) + mapOf("target" to target, "requested" to enabled, "switched" to false)
        }
        else -> throw IllegalArgumentException("不支持的 target：$target")
    }

    private fun list(arguments: JsonObject, key: String): List<String> = when (val value = arguments[key]) {
        is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> value.contentOrNull?.split(',', ';')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        else -> emptyList()
    }

    companion object {
        val FILE_TOOLS = setOf("file_list", "file_read", "file_write", "file_edit", "file_search", "file_stat", "file_move")

        /** The phone actions: name → (display name zh, en; description zh, en; parameters). */
        private val PHONE_TOOLS: Map<String, List<Any>> = linkedMapOf(
            "phone_open_dialer" to listOf("打开拨号器", "Open Dialer", "把号码填入系统拨号器，由用户自己拨打；不会直接拨出。", "Put a number into the system dialer for the user to call; it does not call.", params(required = listOf("phoneNumber"), "phoneNumber" to "string")),
            "phone_compose_sms" to listOf("准备短信", "Compose SMS", "打开系统短信应用并填好收件人和正文草稿；不会发送。", "Open the SMS app with recipients and a draft body; it does not send.", params(required = listOf("body"), "phoneNumber" to "string", "phoneNumbers" to "array", "body" to "string")),
            "phone_compose_email" to listOf("准备邮件", "Compose E-mail", "打开邮件应用并填好收件人、主题和正文草稿；不会发送。", "Open the e-mail app with recipients, subject and a draft body; it does not send.", params(required = listOf("to"), "to" to "array", "subject" to "string", "body" to "string")),
            "phone_open_url" to listOf("打开链接", "Open Link", "用系统浏览器或对应应用打开 http(s) 链接。", "Open an http(s) link in the system browser or its app.", params(required = listOf("url"), "url" to "string")),
            "phone_launch_app" to listOf("启动应用", "Launch App", "按包名启动已安装的应用；包名可先用 context_apps_query 查询。", "Launch an installed app by package name (see context_apps_query).", params(required = listOf("packageName"), "packageName" to "string")),
            "phone_open_settings" to listOf("打开设置页", "Open Settings", "打开系统设置的某个页面：" + PhoneSettingsActions.pages.joinToString("/") + "。", "Open a system settings page: " + PhoneSettingsActions.pages.joinToString("/") + ".", params(required = listOf("page"), "page" to "string:" + PhoneSettingsActions.pages.joinToString("|"), "packageName" to "string")),
            "phone_save_downloads" to listOf("保存到下载", "Save to Downloads", "把 workspace 文件复制到手机的“下载/Caiyai”目录，返回 URI、文件名和字节数。", "Copy a workspace file into the phone's Downloads/Caiyai folder; answers its URI, name and size.", params(required = listOf("path"), "path" to "string", "fileName" to "string")),
            "phone_share_file" to listOf("分享文件", "Share File", "把 workspace 文件保存到下载后打开系统分享面板；不表示已发送。", "Save a workspace file to Downloads and open the share sheet for it; it is not sent yet.", params(required = listOf("path"), "path" to "string")),
            "phone_share_text" to listOf("分享文本", "Share Text", "打开系统分享面板分享一段文本；不表示已发送。", "Open the share sheet for a text; it is not sent yet.", params(required = listOf("text"), "text" to "string")),
            "phone_open_camera" to listOf("打开相机", "Open Camera", "打开相机拍照（photo）或录像（video），可指定 workspace 输出路径。", "Open the camera for a photo or a video, optionally saving to a workspace path.", params(required = emptyList(), "mode" to "string:photo|video", "outputPath" to "string")),
            "phone_clipboard_read" to listOf("读取剪贴板", "Read Clipboard", "读取系统剪贴板当前的文本。", "Read the text on the system clipboard.", params(required = emptyList())),
            "phone_clipboard_write" to listOf("写入剪贴板", "Write Clipboard", "把文本复制到系统剪贴板。", "Copy a text to the system clipboard.", params(required = listOf("text"), "text" to "string")),
            "phone_screen_inspect" to listOf("查看屏幕", "Inspect Screen", "通过无障碍服务读取当前屏幕的界面节点（文本、描述、资源 id、位置），可按 query 过滤；密码框内容不返回。", "Read the current screen's nodes (text, description, resource id, bounds) through the accessibility service, filtered by query; password fields stay blank.", params(required = emptyList(), "query" to "string", "limit" to "integer")),
            "device_control" to listOf("设备开关", "Device Toggle", "Wi-Fi / 蓝牙：打开对应设置面板由用户切换；clipboard：读取剪贴板。", "Wi-Fi / Bluetooth: open their settings panel for the user to switch; clipboard: read it.", params(required = listOf("target"), "target" to "string:wifi|bluetooth|clipboard", "enabled" to "boolean")),
        )

        private fun params(required: List<String>, vararg properties: Pair<String, String>): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                for ((name, spec) in properties) putJsonObject(name) {
                    // "string:a|b" is a string of those values.
                    val type = spec.substringBefore(':')
                    put("type", type)
                    if (type == "array") putJsonObject("items") { put("type", "string") }
                    if (':' in spec) putJsonArray("enum") { spec.substringAfter(':').split('|').forEach { add(JsonPrimitive(it)) } }
                }
            }
            putJsonArray("required") { required.forEach { add(JsonPrimitive(it)) } }
        }

        /** The phone actions' definitions, in the prompt locale. */
        fun phoneTools(locale: PromptLocale): List<AgentCapabilityToolDefinition> {
            val localize = AgentToolDefinitions.localizer(locale)
            return PHONE_TOOLS.map { (name, spec) ->
                AgentCapabilityToolDefinition(
                    name,
                    localize(spec[0] as String, spec[1] as String),
                    localize(spec[2] as String, spec[3] as String),
                    spec[4] as JsonObject,
                    "phone",
                    null,
                )
            }
        }
    }
}
