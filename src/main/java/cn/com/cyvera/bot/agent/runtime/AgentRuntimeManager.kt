/*
 * Routes agent runtime calls from the app to one of three handlers, in this order: managed-agent
 * install, update checks and uninstall; then the cloud runtime when the params point at the cloud
 * agent or a session it owns; then the local ACP runtime, looked up by method. Map results from
 * the local runtime gain ACP session and prompt ids. Runtime events go through emitEvent to the
 * main thread, where dispatchEvent hands them to the primary listener or queues them until
 * attachEventListener drains the queue. Top-level helpers pull method names, params and ids out of
 * nested Codex and ACP envelopes, coerce loosely typed values, and build config payloads and
 * quoted strings.
 */
package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.llm.OmniOfficialProvider
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.permission.LocalNetworkPermission
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.agent.WorkspaceScheduledTaskScheduler
import com.rk.terminal.runtime.TerminalDistribution
import com.google.gson.GsonBuilder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class AgentRuntimeManager(
    private val context: Context,
) {
    /**
     * Carries which agent and conversation a request resolves to, and whether an explicitly given
     * session id belongs to that conversation.
     */
    data class AcpRequestIdentity(
        val agentId: String,
        val conversationId: Long?,
        val explicitSessionMatchesConversation: Boolean,
    )

    /**
     * Result of checking an agent runtime: readiness, the reported version or error, and free-form
     * details, which default to an empty map.
     */
    data class AgentRuntimeProbe(
        val ready: Boolean,
        val version: String?,
        val error: String?,
        val details: Map<String, Any?> = emptyMap(),
    )

    /**
     * Pairs a probe with the fingerprint of the profile it was taken for and the time it was
     * taken, so a later check can tell whether the cached probe still applies.
     */
    data class LocalProbeCache(
        val profileFingerprint: String,
        val checkedAtMs: Long,
        val probe: AgentRuntimeProbe,
    )

    val appContext: Context = context.applicationContext
    /**
     * Shared by the local and cloud runtimes below, so both read and write the same agent
     * bindings.
     */
    private val bindingRepository = AgentRuntimeBindingRepository(appContext)
    internal val acpAgentProfileStore = AcpAgentProfileStore(appContext)

    /**
     * Lazy, so it can reference scope, which is declared further down; the cloud runtime is only
     * built on the first cloud call.
     */
    internal val naCloudRuntime by lazy {
        NaCloudRuntime(
            context = appContext,
            scope = scope,
            bindingRepository = bindingRepository,
            acpAgentProfileStore = acpAgentProfileStore,
            emitEvent = ::emitEvent
        )
    }

    /**
     * Created on first access only.
     */
    val scheduledTaskScheduler by lazy {
        WorkspaceScheduledTaskScheduler(appContext)
    }

    /** Runtime work outlives the caller: it runs on the IO dispatcher until the process ends. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Bound to the main looper, so every posted event is dispatched on the main thread, whichever
     * thread emitted it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Events are handed to the primary listener (the app's event channel) or kept until one is set; supplemental listeners see them too. */
    val eventDispatchLock = Any()
    /**
     * Read and replaced only under eventDispatchLock; dispatchEvent clears it when the listener
     * throws.
     */
    var eventListener: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Keyed by any owner object, so a caller can later remove the entry it added under the same
     * key.
     */
    val supplementalEventListeners = ConcurrentHashMap<Any, (Map<String, Any?>) -> Unit>()
    /**
     * Only touched under eventDispatchLock; it grows while no primary listener is attached.
     */
    val pendingEvents = ArrayDeque<Map<String, Any?>>()

    /**
     * Must stay below scope: non-lazy property initializers run in declaration order, and this one
     * needs scope already set.
     */
    private val localAcpRuntime = LocalAcpRuntime(appContext, scope, bindingRepository, acpAgentProfileStore, ::emitEvent)

    /**
     * The runtime's operations, by the ACP method each carries (README): the map names the
     * LocalAcpRuntimePrepareRequest operation it runs on the local agents.
     */
    private val localOperations = mapOf(
        "agent/test" to 0,
        "session/prompt" to 1,
        "session/cancel" to 2,
        "session/set_mode" to 3,
        "session/set_config_option" to 4,
        "session/close" to 5,
        "session/delete" to 6,
        "\$/cancel_request" to 7,
        "session/archive" to 8,
        "session/unarchive" to 9,
        "session/set_name" to 10,
        "models/list" to 11,
        "config/read" to 12,
        "config/set_option" to 13,
        "collaboration_modes/list" to 14,
        "review/start" to 15,
        "authenticate" to 16,
        "logout" to 17,
        "providers/list" to 18,
        "providers/set" to 19,
        "providers/disable" to 20,
        "agent/prepare" to 21,
        "session/new" to 22,
        "session/load" to 23,
        "session/resume" to 24,
        "session/fork" to 25,
        "session/list" to 26,
        "session/permission_response" to 27,
    )

    /**
     * Runs one runtime operation for Flutter or the web chat. Its result carries the ACP session
     * and prompt ids beside the thread and turn ids; a list of sessions is normalised the same way.
     */
    suspend fun handleMethod(method: String, params: Map<String, Any?>): Any? {
        // Managed-agent operations are checked first, so install, check_updates and uninstall
        // always run locally, even when the params name the cloud agent.
        managedAgentOperation(method, params)?.let { return it }
        // Cloud calls get the cloud runtime's result as is, without the session id normalisation
        // applied below.
        if (isCloudAgentCall(params)) return naCloudRuntime.handleMethod(method, params)
        // A method found neither among the managed operations nor in localOperations fails here,
        // before any runtime work starts.
        val classId = localOperations[method] ?: throw IllegalArgumentException("Unknown agent runtime method: $method")
        // The looked-up index selects which local operation the request runs; for example,
        // "session/new" passes 22.
        val result = LocalAcpRuntimePrepareRequest(localAcpRuntime, params, classId).invoke()
        @Suppress("UNCHECKED_CAST")
        val map = result as? Map<String, Any?> ?: return result
        return if (method == "session/list") withAcpSessions(map) else withAcpSessionId(map)
    }

    /** The cloud agent's calls: those naming it, or a conversation or session that runs with it. */
    private fun isCloudAgentCall(params: Map<String, Any?>): Boolean {
        // An explicit agentId wins; only when it is missing or blank is the agent looked up from
        // the conversation bound to conversationId.
        val agentId = stringValue("agentId", params)
            ?: longValue("conversationId", params)?.let { acpAgentProfileStore.agentIdForConversation(it) }
        return agentId == AcpAgentProfileStore.NA_CLOUD_AGENT_ID ||
            (stringValue("sessionId", params) ?: stringValue("threadId", params))?.let { sessionOwner(it) } != null
    }

    /**
     * The managed agents' own operations: agent/install (LocalAcpRuntime.installAgent),
     * agent/check_updates {distribution, remote} and agent/uninstall {agentId, distribution};
     * null for any other method.
     */
    private suspend fun managedAgentOperation(method: String, params: Map<String, Any?>): Map<String, Any?>? {
        // Resolved for every call, including ones that fall to the else branch; when no
        // distribution is given, the currently selected terminal distribution is used.
        val distributionId = stringValue("distribution", params) ?: TerminalDistribution.selected().id
        return when (method) {
            "agent/install" -> localAcpRuntime.installAgent(params)
            "agent/check_updates" -> linkedMapOf(
                "distribution" to distributionId,
                "agents" to ManagedAgentUpdates(appContext).check(acpAgentProfileStore.installed(), distributionId, params["remote"] != false),
            )
            "agent/uninstall" -> {
                // The agent must be among the installed managed profiles; otherwise nothing is
                // closed or run.
                val agentId = stringValue("agentId", params) ?: throw IllegalArgumentException("agentId is required")
                val profile = acpAgentProfileStore.installed().firstOrNull { it.id == agentId }
                    ?: throw IllegalArgumentException("$agentId is not a managed agent")
                // Closes the running agent before its files are removed.
                localAcpRuntime.closeAgent(agentId)
                // The first call, with selector 0, yields the report and forwards the probe flag;
                // only a literal true enables probing.
                val report = ManagedAgentUninstallerFunction(this, 0).invoke(profile, distributionId, params["probe"] == true) as ManagedAgentUninstallReport
                // The second call, with selector 1, takes that report and yields the outcome whose
                // error and failure kind are returned.
                val outcome = ManagedAgentUninstallerFunction(this, 1).invoke(profile, distributionId, report) as ManagedAgentUninstallOutcome
                linkedMapOf(
                    "agentId" to agentId,
                    "distribution" to distributionId,
                    "removed" to report.removed,
                    "ok" to report.ok,
                    "managedFilesRemain" to report.managedFilesRemain,
                    "commandPresent" to report.commandPresent,
                    "externalCommands" to report.externalCommands,
                    "error" to outcome.error,
                    "failureKind" to outcome.failureKind,
                    "health" to managedAgentHealthAfterUninstall(report).toMap(),
                )
            }
            else -> null
        }
    }

    /** Runs the uninstall script for the managed agent in the distribution (with probe, only reporting what is there). */
    internal suspend fun executeManagedAgentUninstall(profile: AcpAgentProfile, distributionId: String, probe: Boolean): ManagedAgentUninstallReport {
        // Throws when the profile has no official runtime or no uninstall strategy, so only agents
        // that declare one can be removed.
        val strategy = profile.officialRuntime?.managedUninstallStrategy ?: error("${profile.name} has no uninstall strategy")
        return runManagedAgentUninstall(appContext, TerminalDistribution.fromId(distributionId), strategy, probe)
    }

    /** After an uninstall: a removed agent leaves the profiles and its kept versions; one that stays reports why. */
    internal fun refreshManagedAgentAfterUninstall(profile: AcpAgentProfile, distributionId: String, report: ManagedAgentUninstallReport): ManagedAgentUninstallOutcome {
        // Profile and kept-version records are dropped only on a full removal; a partial uninstall
        // leaves them in place.
        if (report.removed) {
            acpAgentProfileStore.removeInstalled(profile.id)
            ManagedAgentUpdates(appContext).forget(distributionId, profile.id)
        }
        // Checked in order, so a failed script wins over leftover commands. Example:
        // removed=false, ok=true, externalCommands=["codex"] gives "external_command_present".
        val failureKind = when {
            report.removed -> null
            !report.ok -> "uninstall_failed"
            report.externalCommands.isNotEmpty() -> "external_command_present"
            else -> "uninstall_incomplete"
        }
        return ManagedAgentUninstallOutcome(profile, report, report.error, failureKind)
    }

    /** Sets the primary listener and hands it the events kept while there was none. */
    fun attachEventListener(listener: ((Map<String, Any?>) -> Unit)?) {
        // Swaps the listener and takes the queue in one locked step, so an event dispatched
        // concurrently is either queued before the drain or sent to the new listener.
        val pending = synchronized(eventDispatchLock) {
            eventListener = listener
            if (listener == null) emptyList() else pendingEvents.toList().also { pendingEvents.clear() }
        }
        // Queued events are delivered on the caller's thread, outside the lock; passing null
        // detaches the listener and leaves the queue untouched.
        pending.forEach { event -> listener?.invoke(event) }
    }

    /** Sends an event to the listeners, on the main thread. */
    fun emitEvent(event: Map<String, Any?>) {
        // Safe to call from any thread, since the actual dispatch is posted to the main looper.
        mainHandler.post { dispatchEvent(event) }
    }

    /**
     * Snapshots both the primary and supplemental listeners under the lock, then calls them
     * outside it, so a listener can attach or detach listeners without deadlocking.
     */
    private fun dispatchEvent(map: Map<String, Any?>) {
        var eventListener: ((Map<String, Any?>) -> Unit)? = null
        var supplementalListeners: List<(Map<String, Any?>) -> Unit> = emptyList()
        synchronized(eventDispatchLock) {
            eventListener = this.eventListener
            val collection = this.supplementalEventListeners.values
            supplementalListeners = collection.toList()
            // With no primary listener the event is queued, but supplemental listeners still
            // receive it below.
            if (eventListener == null) {
                val pendingEvents = this.pendingEvents
                pendingEvents.addLast(map)
            }
        }
        if (eventListener != null) {
            val result = kotlin.runCatching { eventListener?.invoke(map) }
            val e = result.exceptionOrNull()
            if (e != null) {
                android.util.Log.w("AgentRuntimeManager", "primary event listener failed: ${e.message}")
            }
            // A throwing primary listener is detached (only if it is still the current one) and
            // the event is re-queued, so the next attached listener receives it.
            if (result.isFailure) {
                synchronized(eventDispatchLock) {
                    if (this.eventListener == eventListener) {
                        this.eventListener = null
                    }
                    val pendingEvents = this.pendingEvents
                    pendingEvents.addLast(map)
                }
            }
        }
        // Each supplemental listener's failure is logged and does not stop the others; a failing
        // one stays registered.
        for (function in supplementalListeners) {
            val result = kotlin.runCatching { function.invoke(map) }
            val e = result.exceptionOrNull()
            if (e != null) {
                android.util.Log.w("AgentRuntimeManager", "supplemental event listener failed: ${e.message}")
            }
        }
    }

    /** A provider profile changed: the built-in agent resolves its provider again on its next turn. */
    fun invalidateSharedProviderRuntime(profileId: String?) {
        // Only the local runtime is told; the cloud runtime is not.
        localAcpRuntime.invalidateSharedProvider(profileId)
    }

    companion object {
        @Volatile
        var INSTANCE: AgentRuntimeManager? = null

        /**
         * Double-checked locking on the companion, with INSTANCE volatile, creates at most one
         * manager per process, always from the application context.
         */
        fun getInstance(context: Context): AgentRuntimeManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AgentRuntimeManager(requireNotNull(context.applicationContext)).also { INSTANCE = it }
            }

        /**
         * Does nothing when no manager has been created yet.
         */
        fun invalidateSharedProviderRuntime(profileId: String?) {
            INSTANCE?.invalidateSharedProviderRuntime(profileId)
        }
    }
}


/**
 * Wrapper keys searched in this order when looking for a method, params or msg nested inside a
 * message envelope.
 */
private val CODEX_ENVELOPE_KEYS =
    listOf(
        "message",
        "payload",
        "data",
        "event",
        "notification",
        "params",
        "result",
        "_meta",
        "msg"
    )

private val codexUnusedItemKeys =
    setOf(
        "items",
        "inputItems",
        "input_items",
        "outputItems",
        "output_items",
        "responseItems",
        "response_items",
        "rawItems",
        "raw_items",
        "events",
        "messages",
        "turns"
    )

private val codexUnusedThreadKeys =
    setOf(
        "cwd",
        "name",
        "title",
        "preview",
        "threadName",
        "thread_name",
        "archived",
        "isArchived",
        "is_archived",
        "sourceKind",
        "source_kind",
        "createdAt",
        "created_at",
        "updatedAt",
        "updated_at",
        "lastActivityAt",
        "last_activity_at"
    )

/**
 * Raw "type" values accepted as method names even though they contain no slash.
 */
internal val CODEX_THREAD_ITEM_TYPES =
    setOf(
        "agentMessage",
        "agent_message",
        "reasoning",
        "commandExecution",
        "command_execution",
        "local_shell_call",
        "commandExec",
        "processExecution",
        "fileChange",
        "file_change",
        "tool",
        "mcpToolCall",
        "mcp_tool_call",
        "dynamicToolCall",
        "dynamic_tool_call",
        "function_call",
        "function_call_output",
        "custom_tool_call",
        "custom_tool_call_output",
        "tool_search_call",
        "tool_search_output",
        "webSearch",
        "web_search",
        "web_search_call",
        "imageView",
        "image_view",
        "imageGeneration",
        "image_generation",
        "image_generation_call",
        "collabAgentToolCall",
        "collab_agent_tool_call",
        "collabToolCall",
        "collab_tool_call",
        "userMessage",
        "user_message",
        "todo_list",
        "plan",
        "serverRequest"
    )

/**
 * Default source kinds for Codex threads.
 */
internal val DEFAULT_CODEX_THREAD_SOURCE_KINDS =
    listOf(
        "cli",
        "vscode",
        "exec",
        "appServer",
        "subAgent",
        "subAgentReview",
        "subAgentCompact",
        "subAgentThreadSpawn",
        "subAgentOther"
    )

/**
 * Picks a provider profile only when its id matches the trimmed request id. A null id becomes ""
 * and matches only a profile whose id is "".
 */
internal fun resolveAgentProviderProfile(
    profileId: String?,
    storedProfile: ModelProviderProfile?,
    bundledProfile: ModelProviderProfile?
): ModelProviderProfile? {
    val normalizedProfileId = profileId?.trim().orEmpty()
    // A stored profile with a matching id always wins over the bundled one.
    storedProfile?.takeIf { it.id == normalizedProfileId }?.let { return it }
    // The bundled profile is used only for an official provider id. Example: id "x" with no stored
    // match and a bundled "x" that is not official returns null.
    return bundledProfile
        ?.takeIf {
            it.id == normalizedProfileId &&
                OmniOfficialProvider.isOfficialProfile(normalizedProfileId)
        }
}

/**
 * The agent home path is fixed; the remaining fields are copied from the remote config as is.
 */
internal fun buildRemoteBridgeConfigPayload(
    remoteConfig: CodexRemoteBridgeConfig
): LinkedHashMap<String, Any?> =
    linkedMapOf(
        "agentHome" to "/root/.codex",
        "remoteEnabled" to remoteConfig.enabled,
        "remoteBridgeUrl" to remoteConfig.bridgeUrl,
        "remoteBridgeToken" to remoteConfig.authToken,
        "remoteCwd" to remoteConfig.cwd,
        "remoteConfigured" to remoteConfig.isConfigured
    )

/**
 * Official profiles get their models from the platform provisioner; any other profile is queried
 * over HTTP at its base URL.
 */
suspend fun fetchAgentProviderModels(
    profile: ModelProviderProfile,
    deepThinking: Boolean
) =
    if (OmniOfficialProvider.isOfficialProfile(profile.id)) {
        // With deep thinking the model list is refreshed; otherwise the provisioner only makes
        // sure it is ready and returns its models.
        if (deepThinking) {
            PlatformAiProvisioner.refreshAndGetModels()
        } else {
            PlatformAiProvisioner.ensureReadyAndGetModels()
        }
    } else {
        // On SDK levels from 37 up, the local network permission for the endpoint is required
        // before the request.
        if (Build.VERSION.SDK_INT >= 37) {
            LocalNetworkPermission.requireForEndpoint(
                App.getInstance(),
                profile.baseUrl
            )
        }
        // The blocking HTTP call runs on the IO dispatcher so the caller's thread is not held.
        withContext(Dispatchers.IO) {
            HttpController.getModelList(
                profile.baseUrl,
                profile.apiKey,
                profile.customHeaders,
                profile.protocolType
            )
        }
    }

/**
 * Example: {threadId:"t1", turnId:"u2"} becomes a copy with sessionId "t1" and promptId "u2"
 * added. An existing non-blank sessionId or promptId takes precedence over the thread and turn
 * ids.
 */
internal fun withAcpSessionId(payload: Map<String, Any?>): LinkedHashMap<String, Any?> {
    val sessionId = stringValue("sessionId", payload) ?: stringValue("threadId", payload)
    val promptId = stringValue("promptId", payload) ?: stringValue("turnId", payload)
    return AcpSessionCompatibility.withLegacyIds(
        LinkedHashMap(payload).apply {
            if (!sessionId.isNullOrBlank()) put("sessionId", sessionId)
            if (!promptId.isNullOrBlank()) put("promptId", promptId)
        }
    )
}

/**
 * Prefers "sessions" over "threads". When only "threads" is present, the result keeps it and adds
 * a normalised "sessions" list next to it.
 */
internal fun withAcpSessions(payload: Map<String, Any?>): LinkedHashMap<String, Any?> {
    val sessions = payload["sessions"] ?: payload["threads"]
    // Map entries get their keys turned into strings; entries that are not maps pass through
    // unchanged. If neither key holds a list, the payload is just copied.
    val normalizedSessions = (sessions as? List<*>)?.map { item ->
        (item as? Map<*, *>)?.mapKeys { it.key.toString() }?.let { session ->
            // Session entries only get the session id, not the prompt id.
            val sessionId = stringValue("sessionId", session) ?: stringValue("threadId", session)
            AcpSessionCompatibility.withLegacyIds(
                LinkedHashMap(session).apply {
                    if (!sessionId.isNullOrBlank()) put("sessionId", sessionId)
                }
            )
        } ?: item
    }
    return LinkedHashMap(payload).apply {
        if (normalizedSessions != null) put("sessions", normalizedSessions)
    }
}

/**
 * Looks for a session or thread id, either directly or under envelope wrappers. A nested "thread"
 * map also counts through its own "id".
 */
internal fun extractThreadId(payload: Map<String, Any?>?): String? =
    extractStringRecursive(
        payload,
        setOf("sessionId", "session_id", "threadId", "thread_id"),
        setOf(
            "thread",
            "message",
            "payload",
            "data",
            "event",
            "notification",
            "params",
            "update",
            "result",
            "_meta",
            "msg"
        )
    )

/**
 * Same search for turn, task or run ids. A top-level turn map's "id" serves as the last fallback.
 */
internal fun extractTurnId(payload: Map<String, Any?>): String? =
    extractStringRecursive(
        payload,
        setOf("turnId", "turn_id", "taskId", "task_id", "runId", "run_id"),
        setOf(
            "turn",
            "message",
            "payload",
            "data",
            "event",
            "notification",
            "params",
            "update",
            "result",
            "_meta",
            "msg"
        )
    ) ?: (payload["turn"] as? Map<String, Any?>)?.get("id")?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Depth-first search. Direct keys are checked first, in set order; then each wrapper is searched
 * fully before the next one.
 */
private fun extractStringRecursive(
    payload: Map<String, Any?>?,
    keys: Set<String>,
    payloadKeys: Set<String>
): String? {
    if (payload == null) {
        return null
    }
    // Values are stringified and trimmed, so a numeric id 7 yields "7", while a blank string is
    // skipped.
    for (key in keys) {
        payload[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    for (key in payloadKeys) {
        val child = payload[key] as? Map<String, Any?>
        // For thread or turn wrappers, the child's own "id" counts before any search inside it.
        // Example: {params:{thread:{id:"t9"}}} yields "t9".
        if (key == "thread" || key == "turn") {
            child?.get("id")?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        extractStringRecursive(child, keys, payloadKeys)?.let { return it }
    }
    return extractStringRecursive(payload["params"] as? Map<String, Any?>, keys, payloadKeys)
        ?: extractStringRecursive(payload["result"] as? Map<String, Any?>, keys, payloadKeys)
}

/**
 * Returns a copy with the local ids overlaid, leaving the input map unchanged.
 */
internal fun withLocalIds(
    payload: Map<String, Any?>,
    threadId: String? = null,
    conversationId: Long? = null,
    activeTurnId: String? = null,
    isActive: Boolean? = null
): LinkedHashMap<String, Any?> =
    LinkedHashMap(payload).apply {
        if (!threadId.isNullOrBlank()) put("threadId", threadId)
        if (conversationId != null) put("conversationId", conversationId)
        // A non-blank turn id always sets turnId, but activeTurnId only when isActive is true.
        // Example: ("u1", isActive=false) gives turnId "u1" and active false.
        if (!activeTurnId.isNullOrBlank()) {
            put("turnId", activeTurnId)
            if (isActive == true) put("activeTurnId", activeTurnId)
        }
        if (isActive != null) put("active", isActive)
    }

/**
 * Maps dotted event names to slashed ones and camel-cases known snake_case segments. The segment
 * must have slashes on both sides, so "item/agent_message/delta" becomes
 * "item/agentMessage/delta", while a trailing "/agent_message" is left as is.
 */
internal fun normalizeRemoteCodexServerMethod(rawMethod: String?): String {
    val method = rawMethod?.trim().orEmpty()
    if (method.isEmpty()) {
        return ""
    }
    return when (method) {
        "thread.started" -> "thread/started"
        "turn.started" -> "turn/started"
        "turn.completed" -> "turn/completed"
        "turn.failed" -> "turn/failed"
        "item.started" -> "item/started"
        "item.completed" -> "item/completed"
        "item.updated" -> "item/updated"
        else ->
            method
                .replace("/agent_message/", "/agentMessage/")
                .replace("/command_execution/", "/commandExecution/")
                .replace("/file_change/", "/fileChange/")
                .replace("/mcp_tool_call/", "/mcpToolCall/")
    }
}

/**
 * Call with level 0. Levels 0 to 6 are searched, so at most seven nested maps deep, and deeper
 * nesting yields "".
 */
internal fun extractRemoteCodexServerMethod(level: Int, value: Any?): String {
    val payload = value as? Map<String, Any?> ?: return ""
    if (level > 6) {
        return ""
    }

    // A top-level method field wins over anything nested.
    normalizeRemoteCodexServerMethod(payload["method"]?.toString()?.trim())
        .takeIf { it.isNotBlank() }
        ?.let { return it }

    for (key in CODEX_ENVELOPE_KEYS) {
        extractRemoteCodexServerMethod(level + 1, payload[key])
            .takeIf { it.isNotBlank() }
            ?.let { return it }
    }

    // Falls back to the item type. Example: "turn.started" gives "turn/started", "reasoning" is
    // kept because it is a known item type, and "foo" gives "".
    val itemType = payload["type"]?.toString()?.trim().orEmpty()
    if (
        itemType.isNotEmpty() &&
        (normalizeRemoteCodexServerMethod(itemType).contains("/") ||
            normalizeRemoteCodexServerMethod(itemType) == "error" ||
            CODEX_THREAD_ITEM_TYPES.contains(itemType))
    ) {
        return normalizeRemoteCodexServerMethod(itemType)
    }
    return ""
}

/**
 * Finds the innermost params map and prefixes it with the thread, turn and item ids of the
 * envelope it was found in.
 */
internal fun extractRemoteCodexServerParams(
    level: Int,
    value: Any?
): Map<String, Any?> {
    val payload = value as? Map<String, Any?> ?: return emptyMap()
    if (level > 6) {
        return emptyMap()
    }

    (payload["params"] as? Map<*, *>)
        ?.let { rawParams ->
            extractRemoteCodexServerParams(level + 1, rawParams)
                .takeIf { it.isNotEmpty() }
                ?.let { params ->
                    return topLevelRemoteCodexIds(payload) + params
                }
            // Example: {threadId:"t", params:{x:1}} gives {threadId:"t", x:1}. An empty params map
            // falls through to the other wrappers.
            rawParams.mapKeys { it.key.toString() }
                .takeIf { it.isNotEmpty() }
                ?.let { return topLevelRemoteCodexIds(payload) + it }
        }

    for (key in CODEX_ENVELOPE_KEYS) {
        // Skipped because params was already handled above.
        if (key == "params") {
            continue
        }
        extractRemoteCodexServerParams(level + 1, payload[key])
            .takeIf { it.isNotEmpty() }
            ?.let { params ->
                return topLevelRemoteCodexIds(payload) + params
            }
    }
    return emptyMap()
}

/**
 * Values are copied even when null, as long as the key is present. Top-level ids are written after
 * _meta ones, so a top-level threadId overrides the one in _meta.
 */
private fun topLevelRemoteCodexIds(payload: Map<String, Any?>): LinkedHashMap<String, Any?> =
    LinkedHashMap<String, Any?>().apply {
        val meta = payload["_meta"] as? Map<String, Any?>
        if (meta != null) {
            for (key in listOf("threadId", "thread_id")) {
                if (meta.containsKey(key)) {
                    put(key, meta[key])
                }
            }
        }
        for (key in listOf(
            "threadId",
            "thread_id",
            "turnId",
            "turn_id",
            "itemId",
            "item_id"
        )) {
            if (payload.containsKey(key)) {
                put(key, payload[key])
            }
        }
    }

/**
 * A msg map directly on this level is returned before any wrapper is searched; the same
 * seven-level depth limit applies.
 */
internal fun remoteCodexProtocolMsg(level: Int, value: Any?): Map<String, Any?>? {
    val payload = value as? Map<String, Any?> ?: return null
    if (level > 6) {
        return null
    }
    (payload["msg"] as? Map<String, Any?>)?.let { return it }
    for (key in CODEX_ENVELOPE_KEYS) {
        remoteCodexProtocolMsg(level + 1, payload[key])?.let { return it }
    }
    return null
}

/**
 * Recurses into nested maps with no depth limit, trying keys in the listed order. Example:
 * {status:{type:"running"}} gives "running".
 */
internal fun remoteCodexStatusText(value: Any?): String? =
    when (value) {
        is String -> value.trim().takeIf { it.isNotEmpty() }
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> {
            val map = value as Map<String, Any?>
            listOf("type", "status", "state", "value", "name").firstNotNullOfOrNull { key ->
                remoteCodexStatusText(map[key])
            }
        }
        else -> null
    }

internal fun isUnsupportedRemoteAcpMethod(error: Throwable): Boolean {
    // The match ignores case and falls back to toString when the error has no message.
    val text = error.message?.lowercase() ?: error.toString().lowercase()
    return listOf(
        "method not found",
        "unknown method",
        "unsupported method",
        "not implemented",
        "does not support"
    ).any { text.contains(it) }
}

/**
 * Keys are turned into strings, so a null key becomes "null". Keys that collide after conversion,
 * such as 1 and "1", keep whichever value came last.
 */
internal fun asStringMap(value: Any?): LinkedHashMap<String, Any?>? =
    value?.let { source ->
        (source as? Map<*, *>)?.let { map ->
            LinkedHashMap<String, Any?>().apply {
                map.forEach { (key, rawValue) ->
                    put(key.toString(), rawValue)
                }
            }
        }
    }

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed, so " 42" gives 42, but "4.2" gives
 * null.
 */
internal fun longValue(key: String, payload: Map<String, Any?>): Long? =
    when (val value = payload[key]) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }

/**
 * Reuse requires an online, supported preparation. A null expected URL accepts any requested URL.
 */
internal fun shouldReuseManagedAcpPreparation(
    existingState: String,
    existingSupported: Boolean?,
    requestedBridgeUrl: String?,
    expectedBridgeUrl: String?
): Boolean =
    existingState == "online" &&
        existingSupported == true &&
        (expectedBridgeUrl == null || requestedBridgeUrl == expectedBridgeUrl)

internal fun mapValue(key: String, payload: Map<String, Any?>): Map<String, Any?> =
    (payload[key] as? Map<*, *>)?.mapKeys { it.key.toString() }
        ?: emptyMap()

/**
 * Any value type is accepted through toString; blank or whitespace-only values become null.
 */
internal fun stringValue(key: String, payload: Map<String, Any?>): String? =
    payload[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

internal fun terminalStatusFromAcpParams(params: Map<String, Any?>): String {
    // The first non-blank key wins; its value is lowercased and hyphens become underscores. A
    // missing status counts as completed.
    val rawStatus =
        listOf("stopReason", "stop_reason", "status", "state")
            .asSequence()
            .mapNotNull { key -> stringValue(key, params) }
            .firstOrNull()
            ?.lowercase()
            ?.replace('-', '_')
            ?: return "completed"
    // Example: "Timed-Out" becomes "timed_out" and maps to "error"; any unlisted value, such as
    // "end_turn", maps to "completed".
    return when (rawStatus) {
        "cancelled",
        "canceled",
        "aborted",
        "interrupted" -> "cancelled"
        "failed",
        "failure",
        "error",
        "timeout",
        "timed_out" -> "error"
        else -> "completed"
    }
}

internal fun addAgentOptionalRunParams(
    params: LinkedHashMap<String, Any?>,
    options: Map<String, Any?>
) {
    // Copied only when the value is non-null; an explicit null leaves the key absent.
    options["model"]?.let { params["model"] = it }
    options["effort"]?.let { params["effort"] = it }
    options["collaborationMode"]?.let { collaborationMode ->
        val map = asStringMap(collaborationMode)
        // A map supplies its mode, value or name, in that order; any other value is stringified.
        val mode =
            when {
                map != null -> stringValue("mode", map) ?: stringValue("value", map) ?: stringValue("name", map)
                collaborationMode is String -> collaborationMode.trim()
                else -> collaborationMode.toString().trim()
            }
        val normalizedMode =
            mode
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotEmpty() }
                ?.let { value ->
                    when {
                        // Any mode containing "plan" becomes "plan", so "Planning" gives "plan".
                        value == "plan" || value.contains("plan") -> "plan"
                        value == "default" -> "default"
                        else -> value
                    }
                }
        val settings = map?.let { mapValue("settings", it) }.orEmpty()
        val model =
            stringValue("model", settings)
                ?: map?.let { stringValue("model", it) }
                ?: stringValue("model", options)
        val reasoningEffort =
            stringValue("reasoning_effort", settings)
                ?: stringValue("reasoningEffort", settings)
                ?: map?.let { stringValue("reasoning_effort", it) }
                ?: map?.let { stringValue("reasoningEffort", it) }
                ?: stringValue("effort", options)
        val developerInstructions =
            stringValue("developer_instructions", settings)
                ?: stringValue("developerInstructions", settings)
                ?: map?.let { stringValue("developer_instructions", it) }
                ?: map?.let { stringValue("developerInstructions", it) }
        // The mode is written only when both a mode and a model resolve. Example: options
        // {model:"m1", collaborationMode:"Plan"} gives {mode:"plan", settings:{model:"m1"}}.
        if (normalizedMode != null && model != null) {
            params["collaborationMode"] =
                linkedMapOf("mode" to normalizedMode,
                    "settings" to
                        linkedMapOf<String, Any?>("model" to model).apply {
                            if (reasoningEffort != null) {
                                put("reasoning_effort", reasoningEffort)
                            }
                            if (developerInstructions != null) {
                                put("developer_instructions", developerInstructions)
                            }
                        })
        }
    }
    options["serviceTier"]?.let { params["serviceTier"] = it }
}

/**
 * Wraps the value in single quotes for a POSIX shell, closing the quote around each embedded
 * quote. Example: it's becomes 'it'"'"'s'.
 */
internal fun shellQuote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

// Escapes the value as a double-quoted TOML basic string.
internal fun tomlString(value: String): String {
    val builder = StringBuilder("\"")
    for (character in value) {
        when (character) {
            '\u000C' -> builder.append("\\f")
            '\r' -> builder.append("\\r")
            '"' -> builder.append("\\\"")
            '\\' -> builder.append("\\\\")
            '\b' -> builder.append("\\b")
            '\t' -> builder.append("\\t")
            '\n' -> builder.append("\\n")
            else ->
                if (character < ' ') {
                    builder.append("\\u")
                    builder.append(character.code.toString(16).padStart(4, '0'))
                } else {
                    builder.append(character)
                }
        }
    }
    return builder.append('"').toString()
}

/**
 * The workspace is the only writable root; when the path has no usable absolute line, "/root" is
 * used instead.
 */
internal fun buildAgentSandboxPolicy(workspacePath: String): LinkedHashMap<String, Any?> =
    linkedMapOf(
        "type" to "workspaceWrite",
        "writableRoots" to listOf(workspacePath.sanitizeAgentRuntimeAbsolutePath() ?: "/root"),
        "networkAccess" to true,
        "excludeTmpdirEnvVar" to false,
        "excludeSlashTmp" to false
    )

/**
 * Writes a pretty-printed JSON object holding the trimmed key, followed by a newline.
 */
internal fun buildCodexAuthJson(apiKey: String): String =
    GsonBuilder()
        .setPrettyPrinting()
        .create()
        .toJson(
            Collections.singletonMap("OPENAI_API_KEY", apiKey.trim())
        ) + "\n"

// Picks the last line that is an absolute path without control characters.
internal fun String?.sanitizeAgentRuntimeAbsolutePath(): String? {
    // Null, empty or whitespace-only input gives null before any lines are read.
    val trimmed = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Example: "warning\n/root/work\n" gives "/root/work". Lines containing control characters,
    // such as a tab, are dropped.
    return trimmed
        .lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("/") }
        .filter { candidate ->
            candidate.all { character ->
                !Character.isISOControl(character)
            }
        }
        .lastOrNull()
}
