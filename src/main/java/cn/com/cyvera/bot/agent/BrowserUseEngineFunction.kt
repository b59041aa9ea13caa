/*
 * Turns a single argument into one of eleven results chosen by classId: ten numbered branches plus
 * a fallback. Each branch casts the two captured values and the argument to the types it expects,
 * so a classId paired with the wrong captures or input throws ClassCastException. The branches
 * cover: deciding a permission prompt, filtering and mapping builtin skill assets, writing
 * privileged-session tool schemas into a JsonObjectBuilder, scoring tools against search keywords,
 * matching a profile value, and writing a text offload. Builder and permission branches return
 * Unit, while the others return a Boolean, an entry, a pair, null or a path.
 */
package cn.com.cyvera.bot.agent

import java.io.File
import java.util.Locale

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Collapsed single-argument lambdas, selected by classId */
class BrowserUseEngineFunction(
    private val classId: Int,
    private val captured0: Any?,
    private val captured1: Any?
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> { // permission result: grant only when every requested permission was granted
                val engine = captured0 as BrowserUseEngine
                val pending = captured1 as BrowserUseEngine.PendingPermissionPrompt
                @Suppress("UNCHECKED_CAST")
                val result = p1 as Map<String, Boolean>
                // all on an empty map is true, so a result with no entries grants. A map of {a:
                // true, b: false} denies.
                val allGranted = result.values.all { it }
                if (allGranted) {
                    engine.completePermissionGrant(pending)
                } else {
                    engine.completePermissionDeny(pending)
                }
                Unit
            }
            1 -> { // builtin asset not installed and marked as removed
                @Suppress("UNCHECKED_CAST")
                val installedNames = captured0 as LinkedHashSet<String>
                @Suppress("UNCHECKED_CAST")
                val registryById = captured1 as LinkedHashMap<String, SkillRegistryEntry>
                val asset = p1 as BuiltinSkillAsset
                // True only when the asset id is absent from the installed names and its registry
                // entry is marked removed_builtin. A missing registry entry compares null to the
                // string and yields false.
                asset.id !in installedNames && registryById[asset.id]?.installState == "removed_builtin"
            }
            2 -> { // builtin asset -> SkillIndexEntry
                val builtinAsset = p1 as BuiltinSkillAsset
                @Suppress("UNCHECKED_CAST")
                val registryById = captured1 as LinkedHashMap<String, SkillRegistryEntry>
                val existing = registryById[builtinAsset.id]
                val service = captured0 as SkillIndexService
                // Runtime directories are ensured before any paths are built, but the result is
                // not used. The skill lives at skillsDir/<id>, with its file at
                // skillsDir/<id>/SKILL.md.
                val layout = service.workspaceManager.ensureRuntimeDirectories().let {
                    val skillRoot = File(service.workspaceManager.skillsDir, builtinAsset.id)
                    Pair(skillRoot, File(skillRoot, "SKILL.md"))
                }
                val skillRoot = layout.first
                val skillFile = layout.second
                // A blank asset name falls back to the id. Each shell path falls back to the
                // absolute path when shellPathForAndroid returns null. enabled is true only when a
                // registry entry exists and is enabled, so a new builtin starts disabled.
                SkillIndexEntry(
                    id = builtinAsset.id,
                    skillName = builtinAsset.name.ifBlank { builtinAsset.id },
                    description = builtinAsset.description,
                    tags = null,
                    metadata = emptyMap(),
                    localPath = skillRoot.absolutePath,
                    shellPath = service.workspaceManager.shellPathForAndroid(skillRoot) ?: skillRoot.absolutePath,
                    skillFilePath = skillFile.absolutePath,
                    shellSkillFilePath = service.workspaceManager.shellPathForAndroid(skillFile) ?: skillFile.absolutePath,
                    hasScripts = builtinAsset.hasScripts,
                    hasReferences = builtinAsset.hasReferences,
                    hasAssets = builtinAsset.hasAssets,
                    hasEvals = builtinAsset.hasEvals,
                    enabled = existing?.enabled == true,
                    source = "builtin",
                    protectedSkill = false
                )
            }
            3 -> { // privileged session start tool schema
                val backendName = captured1 as String
                val ctx = captured0 as AgentToolDefinitionsLambda54
                val builder = p1 as JsonObjectBuilder
                builder.put("name", "android_privileged_session_start")
                // ctx is called with a Chinese and an English text and its result is cast to
                // String. backendName is interpolated into both texts of the description.
                builder.put("displayName", ctx("启动高权限会话", "Start Privileged Session") as String)
                builder.put("toolType", "privileged")
                builder.put("description",
                    ctx(
                        "启动一个可复用的安卓高权限 shell 会话，仅用于确实需要跨多轮保留 cwd、环境变量或 shell 状态的任务。当前后端：$backendName。需要确认时由 ACP 客户端统一请求权限。",
                        "Start a reusable Android privileged shell session. Use it only when a task truly needs persistent cwd, environment variables, or shell state across turns. Current backend: $backendName. When confirmation is needed, the standard ACP client boundary requests permission."
                ) as String)
                builder.put(
                    "postToolRule",
                    ctx(
                        "启动后先等待工具结果；如果返回需要确认，不要自行假设用户同意。",
                        "Wait for the tool result after starting. If it asks for confirmation, do not assume user consent."
                    ) as String
                )
                // The parameter schema receives a two-argument adapter that forwards to ctx and
                // casts the result, so it can produce localized text itself.
                builder.putJsonObject("parameters", AgentToolDefinitionsPrivilegedSessionStartSchema({ zh, en -> ctx(zh, en) as String }, 0))
                Unit
            }
            4 -> { // one nested JSON object per map entry
                @Suppress("UNCHECKED_CAST")
                val entriesByKey = captured0 as Map<String, Pair<*, *>>
                val sharedText = captured1 as String
                val builder = p1 as JsonObjectBuilder
                for ((key, value) in entriesByKey) {
                    builder.putJsonObject(key) {
                        // A null first element becomes the text null, because toString is called
                        // on it.
                        put("type", value.first.toString())
                        // Blank parts are dropped before joining with a space. ("file path", "")
                        // gives "file path", and ("file path", "Required.") gives "file path
                        // Required.".
                        put("description", listOf(value.second.toString(), sharedText).filter { it.isNotBlank() }.joinToString(" "))
                    }
                }
                Unit
            }
            5 -> { // privileged session read tool schema
                val backendName = captured1 as String
                val ctx = captured0 as AgentToolDefinitionsLambda54
                val builder = p1 as JsonObjectBuilder
                builder.put("name", "android_privileged_session_read")
                builder.put("displayName", ctx("读取高权限输出", "Read Privileged Output") as String)
                builder.put("toolType", "privileged")
                builder.put("description",
                    ctx(
                        "读取安卓高权限 shell 会话最近的 transcript 尾部。当前后端：$backendName。该操作不会再次请求确认。",
                        "Read the latest transcript tail from an Android privileged shell session. Current backend: $backendName. This operation does not require another confirmation."
                ) as String)
                builder.put(
                    "postToolRule",
                    ctx(
                        "读取结果后再决定是否继续发送命令或结束会话。",
                        "After reading the result, decide whether to send another command or stop the session."
                    ) as String
                )
                // The read tool's parameters come from AgentAlarmToolServiceFunction with selector
                // 5. The stop tool below uses selector 6 with the same ctx.
                builder.putJsonObject(
                    "parameters",
                    AgentAlarmToolServiceFunction(5, ctx)
                )
                Unit
            }
            6 -> { // privileged session exec tool schema
                val backendName = captured1 as String
                val ctx = captured0 as AgentToolDefinitionsLambda54
                val builder = p1 as JsonObjectBuilder
                builder.put("name", "android_privileged_session_exec")
                builder.put("displayName", ctx("执行高权限命令", "Run Privileged Command") as String)
                builder.put("toolType", "privileged")
                builder.put("description",
                    ctx(
                        "向已有的安卓高权限 shell 会话发送一条命令，并等待该命令完成。当前后端：$backendName。每次需要确认时由 ACP 客户端统一请求权限。",
                        "Send a command to an existing Android privileged shell session and wait for that command to finish. Current backend: $backendName. When confirmation is needed, permission is requested through the standard ACP client boundary."
                ) as String)
                builder.put(
                    "postToolRule",
                    ctx(
                        "执行后先等待工具结果，再决定是否继续读取输出、再次执行或结束会话。",
                        "Wait for the tool result after execution before deciding whether to read output, run another command, or stop the session."
                    ) as String
                )
                builder.putJsonObject("parameters", AgentToolDefinitionsPrivilegedExecSchema({ zh, en -> ctx(zh, en) as String }, 0))
                Unit
            }
            7 -> { // privileged session stop tool schema
                val backendName = captured1 as String
                val ctx = captured0 as AgentToolDefinitionsLambda54
                val builder = p1 as JsonObjectBuilder
                builder.put("name", "android_privileged_session_stop")
                builder.put("displayName", ctx("结束高权限会话", "Stop Privileged Session") as String)
                builder.put("toolType", "privileged")
                builder.put("description",
                    ctx(
                        "结束已有的安卓高权限 shell 会话并清理状态。当前后端：$backendName。该操作不会再次请求确认。",
                        "Stop an existing Android privileged shell session and clean up its state. Current backend: $backendName. This operation does not require another confirmation."
                ) as String)
                builder.put(
                    "postToolRule",
                    ctx(
                        "结束后先等待工具结果，再决定是否回复用户。",
                        "Wait for the tool result after stopping the session before replying to the user."
                    ) as String
                )
                builder.putJsonObject(
                    "parameters",
                    AgentAlarmToolServiceFunction(6, ctx)
                )
                Unit
            }
            8 -> { // tool search: descriptor -> Pair<AgentToolSearchEntry, Int>? by keyword hit count
                val registry = captured0 as AgentToolRegistry
                @Suppress("UNCHECKED_CAST")
                val keywords = captured1 as ArrayList<String>
                val descriptor = p1 as AgentToolRegistry.RuntimeToolDescriptor
                // Descriptors whose name is not in allToolsByName are left out of the results by
                // returning null.
                val tool = registry.allToolsByName[descriptor.name] ?: return null
                val function = tool.function
                // Matching is a plain substring test against this lowercased text, so only
                // keywords that are already lowercase can hit. A null server name adds an empty
                // string.
                val text = "${descriptor.name} ${descriptor.displayName} ${function.description} ${descriptor.serverName.orEmpty()}"
                    .lowercase(Locale.ROOT)
                // Each keyword counts at most once, however often it appears. With keywords
                // [shell, session], the exec tool's text contains both words, so its score is 2.
                val score = if (keywords.isEmpty()) 0 else keywords.count { keyword -> keyword in text }
                // With keywords, any tool with no hits is excluded. With no keywords, every known
                // tool is kept with score 0.
                if (keywords.isNotEmpty() && score == 0) return null
                val entry = AgentToolSearchEntry(
                    name = descriptor.name,
                    displayName = descriptor.displayName,
                    description = function.description,
                    toolType = descriptor.toolType,
                    serverName = descriptor.serverName
                )
                Pair(entry, score)
            }
            9 -> { // lowercased map value for the key equals the target
                @Suppress("UNCHECKED_CAST")
                val profiles = p1 as Map<String, String>
                val entityId = captured0 as String
                val target = captured1 as String
                // A missing key gives null and therefore false. Only the stored value is
                // lowercased, so target must already be lowercase to match.
                profiles[entityId]?.lowercase(Locale.ROOT) == target
            }
            else -> { // write text offload, return its workspace path
                // The cast smart-casts p1 to String for the call below, and throws if the argument
                // is anything else.
                p1 as String
                val workspaceManager = captured0 as AgentWorkspaceManager
                val descriptor = captured1 as AgentWorkspaceDescriptor
                // The text is written under the descriptor's id with a txt extension. Only the
                // resulting workspace path is returned.
                workspaceManager.writeOffload(descriptor.id, "txt", p1).workspacePath
            }
        }
    }
}
