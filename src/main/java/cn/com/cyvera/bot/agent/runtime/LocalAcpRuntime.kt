package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import android.util.Log
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.OmniAgentExecutor
import cn.com.cyvera.bot.agent.tool.handlers.readWorkspaceTextFile
import cn.com.cyvera.bot.agent.upsertMessageEntry
import cn.com.cyvera.bot.webchat.ConversationDomainService
import com.agentclientprotocol.client.Client
import com.agentclientprotocol.client.ClientSession
import com.agentclientprotocol.common.Event
import com.agentclientprotocol.agent.RemoteClientSessionOperations
import com.agentclientprotocol.model.ContentBlock
import com.agentclientprotocol.model.InitializeRequest
import com.agentclientprotocol.model.NewSessionRequest
import com.agentclientprotocol.model.ReadTextFileResponse
import com.agentclientprotocol.model.SessionUpdate
import com.agentclientprotocol.protocol.Protocol
import com.agentclientprotocol.protocol.ProtocolOptions
import com.agentclientprotocol.rpc.AcpJson
import com.agentclientprotocol.rpc.JsonRpcNotification
import com.agentclientprotocol.rpc.JsonRpcMessage
import com.agentclientprotocol.rpc.MethodName
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.ULong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray

/**
 * Saves a token usage record to the database.
 */
suspend fun saveTokenUsageRecord(record: TokenUsageRecord) {
    // Throws instead of silently dropping the record when the database is not set up.
    val db = DatabaseHelper.database
        ?: throw IllegalStateException("Database not initialized")
    db.tokenUsageRecordDao().insert(record)
}

/** A turn of a thread (an ACP session): the key of its records. */
internal data class AcpTurnIdentity(val threadId: String, val turnId: String)

/** A turn the runtime has seen; terminal is set once it ended. */
internal data class AcpTurnRecord(val turnId: String, val terminal: Terminal?) {
    data class Terminal(val status: String, val error: String?)
}

/** A thread's running prompt: whether it was admitted to the agent, and whether a cancel came first. */
internal class AcpPromptExecution {
    val lock = Any()
    var cancellationRequested = false
    var promptStarted = false
}

/** The assistant message a turn writes into its conversation, and the text streamed into it so far. */
internal class AcpAssistantMessage(val value: String, val conversationId: Long?) {
    val text = StringBuilder()
}

/**
 * The local ACP agents: it connects to one agent at a time (the built-in agent over the loopback
 * connection), opens the sessions the conversations run in, and runs their turns, sending each
 * turn's session updates and its end to the app as runtime events and keeping the turn's user and
 * assistant messages in the conversation's history. The operations of LocalAcpRuntimePrepareRequest
 * are its methods; those the agent itself answers go to it as ACP requests.
 */
class LocalAcpRuntime(
    private val context: Context,
    private val scope: CoroutineScope,
    internal val bindingRepository: AgentRuntimeBindingRepository,
    private val profileStore: AcpAgentProfileStore,
    private val emitEvent: (Map<String, Any?>) -> Unit,
) {

    /**
     * Awaiting response suspends until something completes it, and null is a valid completion
     * value.
     */
    data class PendingPermissionRequest(
            val sessionId: String,
            val options: List<JsonElement?>,
            val response: CompletableDeferred<String?>
    )

    /**
     * Unlike permission requests, sessionId here may be null.
     */
    data class PendingElicitationRequest(val sessionId: String?, val response: CompletableDeferred<JsonElement?>)

    data class PendingExtensionRequest(val sessionId: String?, val response: CompletableDeferred<JsonElement?>)

    data class AcpTerminalProcess(
            val process: Process,
            val output: StringBuilder,
            val readerJob: Job,
            val outputByteLimit: ULong?
    )

    private val connectionMutex = Mutex()

    @Volatile
    internal var connection: AcpRuntimeConnection? = null

    @Volatile
    private var client: Client? = null

    @Volatile
    private var connectedAgentId: String? = null

    @Volatile
    private var sharedProviderBinding: SharedProviderBinding? = null
    internal val promptExecutions = ConcurrentHashMap<String, AcpPromptExecution>()
    internal val lastAssistantMessageIds = ConcurrentHashMap<AcpTurnIdentity, AcpAssistantMessage>()
    private val turnRecords = ConcurrentHashMap<AcpTurnIdentity, AcpTurnRecord>()
    private val threadConversations = ConcurrentHashMap<String, Long>()
    private val turnTimings = ConcurrentHashMap<AcpTurnIdentity, MutableMap<String, Long>>()
    private val historyRepository by lazy { AgentConversationHistoryRepository(context) }
    private val pendingPermissions = ConcurrentHashMap<String, PendingPermissionRequest>()

    // ---- connection ----

    private fun agentIdOf(args: Map<String, Any?>): String =
        stringValue("agentId", args)
            ?: longValue("conversationId", args)?.let { profileStore.agentIdForConversation(it) }
            ?: connectedAgentId ?: AcpAgentProfileStore.XIAOWAN_AGENT_ID

    /** The client of the agent's connection, connecting (and initializing) it when it is not the running one. */
    private suspend fun connect(agentId: String): Client = connectionMutex.withLock {
        val current = client
        if (current != null && connectedAgentId == agentId && connection?.isRunning() == true) return current
        connection?.close()
        val profile = profileStore.get(agentId) ?: throw IllegalArgumentException("Unknown ACP agent: $agentId")
        val next = if (profile.command.isBlank()) {
            XiaowanAcpConnection(context, scope, XiaowanScheduleToolBridge(AgentRuntimeManager.getInstance(context)), ::ensureSharedProviderBinding, null, null, null)
        } else {
            processConnection(profile)
        }
        val protocol = Protocol(scope, next.createTransport(scope), ProtocolOptions(protocolDebugName = "acp-" + profile.id))
        val nextClient = Client(protocol)
        protocol.setRequestHandler(MethodName("session/request_permission")) { request -> requestPermission(request.params as? JsonObject) }
        protocol.setRequestHandler(MethodName("fs/read_text_file")) { request -> readTextFile(protocol, request.params as? JsonObject) }
        next.start()
        protocol.start()
        connection = next
        client = nextClient
        connectedAgentId = agentId
        nextClient.initialize(InitializeRequest(clientCapabilities = jsonObjectFromMap(mapOf("fs" to mapOf("readTextFile" to true)))))
        nextClient
    }

    private suspend fun currentClient(): Client = client ?: connect(agentIdOf(emptyMap()))

    internal fun requireCurrentConnection(activeConnection: AcpRuntimeConnection): Boolean = activeConnection === connection

    /** The protocol of the current connection: an agent's file request over another is refused. */
    internal fun currentProtocol(): Protocol? = client?.protocol

    /** The workspace file an agent's fs request names (its `/workspace` view or a path inside the workspace). */
    internal fun resolveWorkspaceFile(path: String): File = AgentWorkspaceManager(context).resolvePath(path)

    /** The agent reads a text file (fs/read_text_file {sessionId, path, line?, limit?}) from the workspace. */
    private suspend fun readTextFile(protocol: Protocol, params: JsonObject?): JsonElement {
        fun value(key: String) = (params?.get(key) as? JsonPrimitive)?.contentOrNull
        val path = value("path") ?: throw IllegalArgumentException("path is required")
        val operations = RemoteClientSessionOperations(protocol, value("sessionId").orEmpty())
        val response = readWorkspaceTextFile(operations, path, value("line")?.toUIntOrNull(), value("limit")?.toUIntOrNull())
        return AcpJson.encodeToJsonElement(ReadTextFileResponse.serializer(), response)
    }

    /** The provider the built-in agent uses: the dispatch scene's bound profile, else the edited one, when configured. */
    private suspend fun ensureSharedProviderBinding(): SharedProviderBinding {
        sharedProviderBinding?.let { return it }
        val profile = withContext(Dispatchers.IO) { providerProfile() }
            ?: throw IllegalStateException("No model provider is configured for the agent.")
        return SharedProviderBinding(profile.id, profile.revision).also { sharedProviderBinding = it }
    }

    /** Forgets the resolved provider when it is the changed one (or any, for a null id). */
    fun invalidateSharedProvider(profileId: String?) {
        val binding = sharedProviderBinding ?: return
        if (profileId == null || binding.profileId == profileId) sharedProviderBinding = null
    }

    // ---- sessions ----

    /** The agent's working folder: the workspace as the terminal sees it, or the app's files for the built-in agent. */
    private fun cwd(): String = if (connection is AcpProcessConnection) "/workspace" else context.filesDir.absolutePath

    /**
     * A managed agent's process in the selected distribution: installed first when its command is
     * missing (one preparation at a time), its provider settings written into the terminal, and
     * its extension messages answered by the runtime.
     */
    private suspend fun processConnection(profile: AcpAgentProfile): AcpRuntimeConnection {
        val distribution = TerminalDistribution.selected()
        val terminal = TerminalManager.getInstance(context)
        check(terminal.initializeEnvironment(distribution)) { "Prepare the terminal environment before starting ${profile.name}" }
        ManagedAcpPreparationGate.shared.run(profile.id) { ensureInstalled(profile, distribution) }
        val launch = prepareLaunch(profile, distribution)
        val environment = (launch.environment as Map<*, *>).entries.associate { it.key.toString() to it.value.toString() }
        lateinit var created: AcpProcessConnection
        created = AcpProcessConnection(
            context, scope, profile, distribution, environment,
            { method, _ -> RawAcpExtensionReply(null, jsonObjectFromMap(mapOf("code" to -32601, "message" to "Method not found: $method"))) },
            { method, params -> emitAcpExtensionNotification(this, created, method, params) },
        )
        return created
    }

    /** Installs a managed agent's package with npm (from the registry the setting names) when its command is not on the terminal's PATH. */
    private suspend fun ensureInstalled(profile: AcpAgentProfile, distribution: TerminalDistribution.Spec) {
        val runtime = profile.officialRuntime ?: return
        val terminal = TerminalManager.getInstance(context)
        val path = "export PATH=/root/.npm-global/bin:\$PATH\n"
        val present = terminal.executeHiddenCommand(path + "command -v ${shellQuote(profile.command)}", "acp-agent-check-${profile.id}", 30_000L, distribution)
        if (present.isOk && present.exitCode == 0) return
        val install = runtime.managedInstallCommand ?: error("${profile.name} is not installed")
        val command = path + "export npm_config_prefix=/root/.npm-global npm_config_registry=${shellQuote(NpmAgentVersions.registryUrl())}\n" + install
        val result = terminal.executeHiddenCommand(command, "acp-agent-install-${profile.id}", 600_000L, distribution)
        check(result.isOk && result.exitCode == 0) { "Installing ${profile.name} failed: ${result.error.ifBlank { result.rawOutputPreview.takeLast(1000) }}" }
    }

    /** The environment and config files of the agent's harness for the shared provider, written into the distribution's root filesystem. */
    private fun prepareLaunch(profile: AcpAgentProfile, distribution: TerminalDistribution.Spec): PreparedAcpLaunch {
        val adapter = profile.officialRuntime?.harnessAdapter ?: AcpHarnessAdapters.standard
        val configAdapter = adapter.configAdapter ?: return PreparedAcpLaunch(emptyMap<String, String>(), null)
        val input = AgentProviderMappingInput(profile.id, providerCredentials(), modelId(), adapter, providerProfile())
        val mapping = configAdapter.map(input)
        val rootfs = EmbeddedRuntimeInstaller.rootfsDir(context, distribution)
        configAdapter.launchConfigWrites(input, mapping, emptyList(), "").forEach { write ->
            File(rootfs, write.path.removePrefix("/")).apply { parentFile?.mkdirs() }.writeText(write.content)
        }
        return PreparedAcpLaunch(mapping.environment, null)
    }

    /** Stops the agent's process when it is the connected one. */
    suspend fun closeAgent(agentId: String) {
        if (connectedAgentId == agentId) close()
    }

    suspend fun testAgent(agentId: String?): Map<String, Any?> {
        val id = agentId ?: agentIdOf(emptyMap())
        return runCatching { connect(id) }.fold(
            { linkedMapOf("agentId" to id, "ready" to true) },
            { linkedMapOf("agentId" to id, "ready" to false, "error" to (it.message ?: it.javaClass.simpleName)) },
        )
    }

    /**
     * Adds a managed agent {agentId, name, package, command, arguments, harness} and prepares it:
     * its package is installed with npm in the terminal and the agent is started and initialized.
     */
    suspend fun installAgent(args: Map<String, Any?>): Map<String, Any?> {
        val settings = LinkedHashMap(args)
        stringValue("agentId", args)?.let { settings["id"] = it }
        val profile = AcpAgentProfileStore.managedProfile(settings)
            ?: throw IllegalArgumentException("agentId, command and package are required")
        require(profileStore.get(profile.id)?.builtIn != true) { "${profile.id} is a built-in agent" }
        settings.keys.retainAll(setOf("id", "name", "package", "command", "arguments", "harness", "description"))
        profileStore.saveInstalled(settings)
        return prepareAgent(profile.id) + ("installed" to true)
    }

    suspend fun prepareAgent(agentId: String?): Map<String, Any?> {
        val id = agentId ?: agentIdOf(emptyMap())
        connect(id)
        return linkedMapOf("agentId" to id, "state" to "online")
    }

    suspend fun newAcpSession(args: Map<String, Any?>): Map<String, Any?> {
        val agentId = agentIdOf(args)
        val session = newSession(connect(agentId), longValue("conversationId", args))
        return linkedMapOf("sessionId" to session.sessionId, "agentId" to agentId, "conversationId" to threadConversations[session.sessionId])
    }

    private suspend fun newSession(client: Client, conversationId: Long?): ClientSession {
        val meta = conversationId?.let { jsonObjectFromMap(mapOf(XiaowanAgentSupport.META_KEY to mapOf("conversationId" to it))) }
        val session = client.newSession(NewSessionRequest(cwd(), _meta = meta))
        if (conversationId != null) {
            bindingRepository.bind(conversationId, session.sessionId, cwd())
            connectedAgentId?.let { profileStore.recordConversation(conversationId, it, session.sessionId) }
            threadConversations[session.sessionId] = conversationId
        }
        return session
    }

    /** The session a request names (sessionId or threadId), else the conversation's, opened anew when the agent has none. */
    private suspend fun openSession(args: Map<String, Any?>): ClientSession {
        val client = connect(agentIdOf(args))
        val conversationId = longValue("conversationId", args)
        val explicit = stringValue("sessionId", args) ?: stringValue("threadId", args)
        val threadId = explicit ?: conversationId?.let { bindingRepository.getBindingByConversationId(it)?.threadId }
        threadId?.let { client.findSession(it) }?.let { return it }
        if (explicit != null) throw IllegalArgumentException("Unknown ACP session: $explicit")
        return newSession(client, conversationId)
    }

    private suspend fun threadIdOf(args: Map<String, Any?>): String? =
        stringValue("sessionId", args) ?: stringValue("threadId", args)
            ?: longValue("conversationId", args)?.let { bindingRepository.getBindingByConversationId(it)?.threadId }

    /** Sends an operation the agent answers itself, for the session the request names. */
    private suspend fun agentRequest(method: String, args: Map<String, Any?>): Map<String, Any?> {
        connect(agentIdOf(args))
        val params = AcpSessionCompatibility.wireParams(args)
        threadIdOf(args)?.let { params["sessionId"] = it }
        return sendRawAgentRequest(method, params)
    }

    suspend fun loadAcpSession(args: Map<String, Any?>) = agentRequest("session/load", args)

    suspend fun resumeAcpSession(args: Map<String, Any?>) = agentRequest("session/resume", args)

    suspend fun forkAcpSession(args: Map<String, Any?>) = agentRequest("session/fork", args)

    suspend fun listAcpSessions(args: Map<String, Any?>) = withAcpSessions(agentRequest("session/list", args))

    suspend fun setSessionMode(args: Map<String, Any?>) = agentRequest("session/set_mode", args)

    suspend fun setSessionConfigOption(args: Map<String, Any?>) = agentRequest("session/set_config_option", args)

    suspend fun setConfigOption(args: Map<String, Any?>) = agentRequest("config/set_option", args)

    suspend fun listModels(args: Map<String, Any?>) = agentRequest("models/list", args)

    suspend fun readRunConfig(args: Map<String, Any?>) = agentRequest("config/read", args)

    suspend fun listCollaborationModes(args: Map<String, Any?>) = agentRequest("collaboration_modes/list", args)

    suspend fun startReview(args: Map<String, Any?>) = agentRequest("review/start", args)

    suspend fun closeAcpSession(args: Map<String, Any?>): Map<String, Any?> {
        val threadId = threadIdOf(args) ?: throw IllegalArgumentException("sessionId is required")
        val result = agentRequest("session/close", args + ("sessionId" to threadId))
        client?.removeSession(threadId)
        return result
    }

    suspend fun deleteAcpSession(args: Map<String, Any?>): Map<String, Any?> {
        val threadId = threadIdOf(args) ?: throw IllegalArgumentException("sessionId is required")
        val result = agentRequest("session/delete", args + ("sessionId" to threadId))
        client?.removeSession(threadId)
        return result
    }

    /** Archives (or unarchives) the conversation the session runs, in the conversations database. */
    suspend fun archiveThread(args: Map<String, Any?>, archived: Boolean): Map<String, Any?> {
        val (threadId, conversationId) = conversationOf(args)
        ConversationDomainService(context).setConversationArchived(conversationId, archived)
        return linkedMapOf("sessionId" to threadId, "conversationId" to conversationId, "archived" to archived)
    }

    /** Names the session: the conversation it runs takes the name as its title. */
    suspend fun setThreadName(args: Map<String, Any?>): Map<String, Any?> {
        val (threadId, conversationId) = conversationOf(args)
        val name = stringValue("name", args) ?: stringValue("title", args)
        ConversationDomainService(context).updateConversationTitle(conversationId, name)
        return linkedMapOf("sessionId" to threadId, "conversationId" to conversationId, "name" to name)
    }

    private suspend fun conversationOf(args: Map<String, Any?>): Pair<String?, Long> {
        val threadId = threadIdOf(args)
        val conversationId = longValue("conversationId", args)
            ?: threadId?.let { bindingRepository.getBindingByThreadId(it)?.conversationId }
            ?: throw IllegalArgumentException("conversationId is required")
        return threadId to conversationId
    }

    // ---- raw agent messages ----

    suspend fun sendRawAgentRequest(method: String, params: Map<String, Any?>): Map<String, Any?> =
        when (val value = sendRawAgentRequestValue(method, params)) {
            is Map<*, *> -> asStringMap(value) ?: linkedMapOf()
            else -> linkedMapOf("result" to value)
        }

    suspend fun sendRawAgentRequestValue(method: String, params: Any?): Any? {
        val sessionId = (params as? Map<*, *>)?.get("sessionId")?.toString()
        val result = currentClient().protocol.sendRequestRaw(MethodName(method), jsonElementFromAny(params), sessionId)
        return jsonToAny(result)
    }

    suspend fun sendRawAgentNotification(method: String, params: Any?): Any? {
        currentClient()
        val message = JsonRpcNotification(MethodName(method), jsonElementFromAny(params))
        requireNotNull(connection).sendRawMessage(AcpJson.encodeToString(JsonRpcMessage.serializer(), message))
        return linkedMapOf("method" to method, "sent" to true)
    }

    suspend fun cancelAcpRequest(args: Map<String, Any?>): Any? =
        sendRawAgentNotification("\$/cancel_request", linkedMapOf("requestId" to args["requestId"]))

    // ---- turns ----

    /**
     * Runs a prompt turn on the session and answers when it ended, with its status; its updates
     * and its end go out as events meanwhile. A turn id seen before answers that turn's record.
     */
    suspend fun promptAcpSession(args: Map<String, Any?>): Map<String, Any?> {
        val agentId = agentIdOf(args)
        val session = openSession(args)
        val activeConnection = requireNotNull(connection)
        val threadId = session.sessionId
        val turnId = stringValue("turnId", args) ?: stringValue("promptId", args) ?: UUID.randomUUID().toString()
        val identity = AcpTurnIdentity(threadId, turnId)
        turnRecords[identity]?.let { return prepareTurnKnownRecord(threadId, it) }
        val blocks = promptBlocks(args)
        val conversationId = threadConversations[threadId] ?: bindingRepository.getBindingByThreadId(threadId)?.conversationId
        val userMessageId = "$turnId-user"
        if (conversationId != null) {
            threadConversations[threadId] = conversationId
            storeMessage(conversationId, userMessageId, true, blocks.filterIsInstance<ContentBlock.Text>().joinToString("\n") { it.text }, false)
        }
        turnRecords[identity] = AcpTurnRecord(turnId, null)
        lastAssistantMessageIds[identity] = AcpAssistantMessage("$turnId-assistant", conversationId)
        val execution = AcpPromptExecution()
        promptExecutions[threadId] = execution
        val promptStart = CompletableDeferred<Unit>()
        val completion = CompletableDeferred<Map<String, Any?>>()
        val turnArgs = args + mapOf("turnId" to turnId, "userMessageId" to userMessageId, "conversationId" to conversationId)
        val job = scope.launch(start = CoroutineStart.LAZY) {
            prepareTurnJob(
                promptStart, execution, threadId, turnId, session, blocks, turnArgs, completion, activeConnection,
                profileStore.get(agentId)?.officialRuntime?.harnessAdapter ?: AcpHarnessAdapters.standard, AcpPromptUsageAttribution(conversationId, agentId, OmniAgentExecutor.DISPATCH_MODEL_SCENE), identity,
            )
        }
        // The agent's connection ending stops the turn.
        val exitWatcher = scope.launch(start = CoroutineStart.LAZY) {
            val code = activeConnection.exitSignal.await()
            job.cancel(CancellationException(activeConnection.exitDescription(code)))
        }
        promptStart.complete(Unit)
        return prepareTurnWatch(exitWatcher, job, threadId, turnId, completion)
    }

    /** The prompt's content blocks: "prompt" as ACP blocks, else "text". */
    private fun promptBlocks(args: Map<String, Any?>): List<ContentBlock> {
        val prompt = args["prompt"] as? List<*>
        val blocks = if (prompt != null) {
            AcpJson.decodeFromJsonElement(ListSerializer(ContentBlock.serializer()), jsonElementFromAny(prompt))
        } else {
            listOfNotNull(stringValue("text", args)?.let { ContentBlock.Text(it) })
        }
        require(blocks.isNotEmpty()) { "The prompt is empty" }
        return blocks
    }

    /** Stops the session's running turn: before it reached the agent it is not sent; after, the agent is asked to cancel. */
    suspend fun cancelAcpSession(args: Map<String, Any?>): Map<String, Any?> {
        val threadId = threadIdOf(args) ?: throw IllegalArgumentException("sessionId is required")
        val execution = promptExecutions[threadId]
        val started = execution?.let { synchronized(it.lock) { it.cancellationRequested = true; it.promptStarted } } ?: false
        if (started) client?.findSession(threadId)?.cancel()
        pendingPermissions.values.filter { it.sessionId == threadId }.forEach { it.response.complete(null) }
        return linkedMapOf("sessionId" to threadId, "cancelled" to (execution != null))
    }

    /**
     * The agent asks to run a tool (session/request_permission): the app gets the request as a
     * runtime event with a requestId and answers it with session/permission_response; the agent gets
     * the option chosen, or "cancelled" when none was (the answer had no optionId, or the turn was
     * cancelled).
     */
    private suspend fun requestPermission(params: JsonObject?): JsonElement {
        val sessionId = (params?.get("sessionId") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val requestId = UUID.randomUUID().toString()
        val pending = PendingPermissionRequest(sessionId, (params?.get("options") as? JsonArray).orEmpty(), CompletableDeferred())
        pendingPermissions[requestId] = pending
        val event = linkedMapOf<String, Any?>(
            "method" to "session/request_permission",
            "params" to (params?.let { jsonObjectToMap(it) } ?: linkedMapOf()).apply { put("requestId", requestId) },
        )
        emitEvent(withLocalIds(event, sessionId, threadConversations[sessionId]))
        val optionId = try {
            pending.response.await()
        } finally {
            pendingPermissions.remove(requestId)
        }
        val outcome = if (optionId.isNullOrBlank()) mapOf("outcome" to "cancelled") else mapOf("outcome" to "selected", "optionId" to optionId)
        return jsonObjectFromMap(mapOf("outcome" to outcome))
    }

    /** The app's answer to a permission request: {requestId, optionId} (no optionId: cancelled). */
    fun answerPermission(args: Map<String, Any?>): Map<String, Any?> {
        val requestId = stringValue("requestId", args) ?: throw IllegalArgumentException("requestId is required")
        val pending = pendingPermissions[requestId] ?: throw IllegalArgumentException("No pending permission request: $requestId")
        return linkedMapOf("requestId" to requestId, "answered" to pending.response.complete(stringValue("optionId", args)))
    }

    /** The _meta a prompt is sent with: the app's ids for the turn, beside what the caller gave. */
    internal fun promptMeta(args: Map<String, Any?>): JsonElement? {
        val ids = listOf("conversationId", "turnId", "userMessageId").mapNotNull { key -> args[key]?.let { key to it } }.toMap()
        return jsonObjectFromMap(asStringMap(args["_meta"]).orEmpty() + (XiaowanAgentSupport.META_KEY to ids))
    }

    internal fun acquireForegroundTurn(threadId: String, turnId: String) {
        emitHostMessage(withLocalIds(linkedMapOf("method" to "turn/started"), threadId, threadConversations[threadId], turnId, true), connection)
    }

    internal fun markTurnTiming(threadId: String, turnId: String, phase: String) {
        turnTimings.getOrPut(AcpTurnIdentity(threadId, turnId)) { ConcurrentHashMap() }[phase] = System.currentTimeMillis()
    }

    internal suspend fun handlePromptEvent(
        threadId: String,
        turnId: String,
        event: Event,
        activeConnection: AcpRuntimeConnection,
        setCancelled: (Boolean) -> Unit,
        setStopReason: (String?) -> Unit,
        promptHarnessAdapter: AcpHarnessAdapter?,
        usageAttribution: AcpPromptUsageAttribution?,
        identity: AcpTurnIdentity?,
        onPromptError: (Throwable) -> Unit,
    ) {
        val responseReceived = Ref.BooleanRef()
        val stopReason = Ref.ObjectRef<String>()
        val failure = Ref.ObjectRef<Throwable?>()
        PrepareTurnJob.handleEvent(
            this, threadId, turnId, activeConnection, responseReceived, stopReason, promptHarnessAdapter ?: AcpHarnessAdapters.standard,
            usageAttribution, identity ?: AcpTurnIdentity(threadId, turnId), failure, event,
        )
        if (responseReceived.element) {
            setStopReason(stopReason.element)
            if (stopReason.element == "cancelled") setCancelled(true)
        }
        failure.element?.let(onPromptError)
    }

    internal fun resolveTurnTerminalStatus(stopReason: String?, cancelled: Boolean, interrupted: Boolean, error: Throwable?): String = when {
        error != null -> "error"
        cancelled || interrupted -> "cancelled"
        else -> terminalStatusFromAcpParams(mapOf("stopReason" to stopReason))
    }

    /** Records the turn's end, writes its assistant message into the conversation, and sends turn/completed (turn/failed on error). */
    internal suspend fun finishTurn(threadId: String, turnId: String, status: String, errorMessage: String?) {
        val identity = AcpTurnIdentity(threadId, turnId)
        turnRecords[identity] = AcpTurnRecord(turnId, AcpTurnRecord.Terminal(status, errorMessage))
        val assistant = lastAssistantMessageIds[identity]
        val conversationId = assistant?.conversationId
        withContext(NonCancellable) {
            if (assistant != null && conversationId != null && assistant.text.isNotBlank()) {
                runCatching { storeMessage(conversationId, assistant.value, false, assistant.text.toString(), status == "error") }
                    .onFailure { Log.e("LocalAcpRuntime", "Storing the turn's answer failed", it) }
            }
        }
        val event = linkedMapOf<String, Any?>(
            "method" to if (status == "error") "turn/failed" else "turn/completed",
            "status" to status,
            "error" to errorMessage,
            "messageId" to assistant?.value,
            "timings" to turnTimings.remove(identity),
        ).filterValues { it != null }
        emitHostMessage(withLocalIds(event, threadId, conversationId, turnId, false), connection)
    }

    private suspend fun storeMessage(conversationId: Long, messageId: String, user: Boolean, text: String, isError: Boolean) =
        historyRepository.storeAgentMessage(conversationId, messageId, user, text, isError)

    // ---- events ----

    internal fun handleSessionUpdate(threadId: String, turnId: String?, update: SessionUpdate, activeConnection: AcpRuntimeConnection) {
        val assistant = turnId?.let { lastAssistantMessageIds[AcpTurnIdentity(threadId, it)] }
        val frame = jsonObjectToMap(AcpJson.encodeToJsonElement(SessionUpdate.serializer(), update) as JsonObject)
        if (update is SessionUpdate.AgentMessageChunk && assistant != null) {
            (update.content as? ContentBlock.Text)?.let { assistant.text.append(it.text) }
            frame["messageId"] = assistant.value
        }
        emitAcpNotification(threadId, frame, threadId, turnId, activeConnection)
    }

    /** Sends a session update of the thread to the app as a runtime event. */
    internal fun emitAcpNotification(
        threadId: String,
        update: Map<String, Any?>,
        sessionId: String,
        turnId: String?,
        connection: AcpRuntimeConnection? = null,
    ) {
        val message = linkedMapOf<String, Any?>(
            "method" to "session/update",
            "params" to linkedMapOf("sessionId" to sessionId, "update" to update),
        )
        emitHostMessage(withLocalIds(message, threadId, threadConversations[threadId], turnId), connection)
    }

    /** Sends an event, unless it comes from a connection that is no longer the current one. */
    internal fun emitHostMessage(message: Map<String, Any?>, activeConnection: AcpRuntimeConnection?) {
        if (activeConnection != null && !requireCurrentConnection(activeConnection)) return
        emitEvent(message)
    }

    internal suspend fun recordConversationTokenUsage(record: TokenUsageRecord) {
        saveTokenUsageRecord(record)
    }

    suspend fun close() {
        connectionMutex.withLock {
            connection?.close()
            connection = null
            client = null
            connectedAgentId = null
        }
    }
}

/** Writes a turn's user or assistant message into the agent conversation's history (an id seen before is replaced). */
internal suspend fun AgentConversationHistoryRepository.storeAgentMessage(conversationId: Long, messageId: String, user: Boolean, text: String, isError: Boolean) {
    val now = System.currentTimeMillis()
    val payload = linkedMapOf<String, Any?>(
        "id" to messageId,
        "type" to 1,
        "user" to if (user) 1 else 0,
        "content" to mapOf("text" to text),
        "isError" to isError,
        "createdAt" to now,
    )
    upsertMessageEntry(
        conversationId, "agent", messageId, if (user) "user_message" else "assistant_message",
        if (isError) "error" else "success", text, payload, now,
    )
}
