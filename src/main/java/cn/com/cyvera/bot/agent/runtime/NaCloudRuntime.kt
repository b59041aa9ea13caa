package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.util.AppSecretStore
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.agent.AgentConversationHistoryRepository
import cn.com.cyvera.bot.notifications.NaMessageService
import cn.com.cyvera.bot.webchat.ConversationDomainService
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The cloud agent ("na-cloud"): conversations run on the Na service over HTTPS, each message
 * admitted as a run whose items stream back (server-sent events) as the turn's session updates.
 * It keeps the cloud's conversations bound to local ones (history sync), and receives Na message
 * notifications. The service is the official one for the signed-in account, or the development
 * service the "na_cloud_connection" preferences name (base_url, development_token).
 */
class NaCloudRuntime(
    val context: Context,
    val scope: CoroutineScope,
    val bindingRepository: AgentRuntimeBindingRepository,
    val acpAgentProfileStore: AcpAgentProfileStore,
    val emitEvent: (Map<String, Any?>) -> Unit,
) {

    /** Coroutine context element tagging work with the connection revision it belongs to. */
    class ConnectionRevision(val value: Long) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<ConnectionRevision>
    }

    /** Whose a running prompt is: a managed connection's prompts end with the account session they ran in. */
    data class PromptOwner(val managed: Boolean, val generation: Long)

    /** A cloud conversation as this runtime runs it: its session id (owner prefix and cloud id) and the local conversation. */
    data class NaSession(val sessionId: String, val remoteId: String, val conversationId: Long)

    val appContext: Context = context.applicationContext
    val bindings: AgentRuntimeBindingRepository get() = bindingRepository
    val gson = Gson()
    val client: OkHttpClient = OkHttpClient.Builder().readTimeout(40, TimeUnit.SECONDS).build()
    val eventClient: OkHttpClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
    val sessionScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    val cancelPending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val prompts = ConcurrentHashMap<String, Job>()
    val promptInputs = ConcurrentHashMap<String, Map<String, Any?>>()
    val promptOwners = ConcurrentHashMap<String, PromptOwner>()

    @Volatile
    var cachedStatus: Map<String, Any?> = emptyMap()

    private val settings = appContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
    private val historyRepository by lazy { AgentConversationHistoryRepository(appContext) }
    private val revision = AtomicLong()
    private val connectionMutex = Mutex()
    private val bindMutex = Mutex()

    @Volatile
    private var current: NaCloudConnection? = null
    private val connectionJobs = mutableListOf<Job>()
    private var historySync: Job? = null

    /** This installation among the cloud's clients: the runs it admits carry it. */
    val clientOriginId: String
        get() = settings.getString(KEY_ORIGIN, null) ?: UUID.randomUUID().toString().also { settings.edit().putString(KEY_ORIGIN, it).apply() }

    // ---- connection ----

    /** The current connection; the first call connects (preparing the account's cloud workspace) and starts history sync. */
    suspend fun connection(): NaCloudConnection = connectionMutex.withLock {
        current?.let { return it }
        val baseUrl = settings.getString(KEY_BASE_URL, null)?.trim().orEmpty()
        val next = if (baseUrl.isEmpty()) {
            NaIdempotentAdmission.INSTANCE.managed(NA_CLOUD_BASE_URL, OmniAccount.repository())
        } else {
            NaCloudConnection(baseUrl.trimEnd('/'), developmentToken = settings.getString(KEY_DEVELOPMENT_TOKEN, null).orEmpty())
        }
        next.prepareWorkspace(client, true)
        revision.incrementAndGet()
        current = next
        activate(next)
        next
    }

    /** Runs block with the connection's API base URL and token, tagged with its revision. */
    suspend fun <T> withConnection(block: suspend (String, String, NaCloudConnection) -> T): T {
        val connection = connection()
        return withContext(ConnectionRevision(revision.get())) {
            val account = connection.account
            if (account == null) {
                block(connection.apiBaseUrl, connection.developmentToken, connection)
            } else {
                account.withCloudAccessToken(connection.generation, connection.userId, false) { _, token ->
                    block(connection.apiBaseUrl, token, connection)
                }
            }
        }
    }

    /** Throws when the connection (or the revision a request was made under) is no longer the current one. */
    fun checkConnectionRevision(connection: NaCloudConnection, revision: Long?) {
        if (connection !== current || (revision != null && revision != this.revision.get())) {
            throw NaRuntimeException("na_connection_changed", "connection")
        }
    }

    fun requireCurrentConnection(connection: NaCloudConnection, revision: Long) = checkConnectionRevision(connection, revision)

    private fun activate(connection: NaCloudConnection) {
        val tag = ConnectionRevision(revision.get())
        synchronized(connectionJobs) {
            connectionJobs += sessionScope.launch(tag) { retryConnectionStatus() }
            if (OmniAccount.isConfigured()) {
                val generation = OmniAccount.repository().sessionGeneration
                if (connection.managed) {
                    connectionJobs += sessionScope.launch(tag) { watchSessionGeneration() }
                    connectionJobs += sessionScope.launch(tag) {
                        generation.collect(NaCloudRuntimeCollector(0, Ref.LongRef().apply { element = generation.value }, this@NaCloudRuntime))
                    }
                }
                connectionJobs += sessionScope.launch {
                    generation.collect(NaCloudRuntimeCollector(7, Ref.LongRef().apply { element = generation.value }, App.getInstance()))
                }
            }
        }
        restartHistorySync()
    }

    /** Starts following the cloud's history again for the current connection. */
    fun restartHistorySync() {
        val connection = current ?: return
        synchronized(connectionJobs) {
            historySync?.cancel()
            historySync = sessionScope.launch(ConnectionRevision(revision.get())) {
                if (connection === current) observeHistory()
            }
        }
    }

    /** Drops the connection: its background work stops and the next call connects again. */
    fun stopAndMarkDisconnected() {
        current = null
        revision.incrementAndGet()
        synchronized(connectionJobs) {
            connectionJobs.forEach { it.cancel() }
            connectionJobs.clear()
            historySync?.cancel()
            historySync = null
        }
        cachedStatus = mapOf("connected" to false)
    }

    // ---- requests ----

    /** A JSON request to the cloud API; failures come as NaRuntimeException. */
    suspend fun request(
        method: String,
        path: String,
        body: Map<*, *>? = null,
        idempotent: Boolean = false,
        checkActive: (() -> Boolean)? = null,
    ): Any? = coroutineScope { executeNaCloudRequest(this@NaCloudRuntime, path, method, idempotent, checkActive, body) }

    /** Reads a cloud answer: a failed status throws its Na failure, a body that is not a JSON object is invalid. */
    fun readResponse(path: String, response: Response): Map<*, *> {
        // Any non-2xx status throws before the body is read. A missing body becomes "", which Gson
        // parses to null, so a null result and a parse exception both end in na_response_invalid.
        if (!response.isSuccessful) throw naHttpFailure(response.code, null, path)
        val responseText: String? = response.body?.string()
        return runCatching {
            gson.fromJson<Map<*, *>?>(responseText ?: "", MapTypeToken().type)
        }.getOrNull()
            ?: throw NaRuntimeException("na_response_invalid", path)
    }

    /** A request with the given base URL and token (the connection loop's status long-poll). */
    suspend fun requestStatus(baseUrl: String, token: String, method: String, path: String): Map<*, *> {
        val request = Request.Builder()
            .url(baseUrl + path)
            .header("Accept", "application/json")
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .method(method, if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType()))
            .build()
        return eventClient.naHttpResponse(request, true) {}.use { readResponse("status", it) }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun fetchNaRun(runId: String): Map<String, Any?> = request("GET", "/api/runs/$runId") as Map<String, Any?>

    /** A file path of a files request, relative to the cloud workspace. */
    fun relativePath(args: Map<String, Any?>): String = stringValue("path", args).orEmpty().trim().trimStart('/')

    fun emit(event: Map<String, Any?>) = emitEvent(event)

    // ---- operations ----

    /** The cloud agent's runtime operations (AgentRuntimeManager routes those of "na-cloud" here). */
    suspend fun handleMethod(method: String, params: Map<String, Any?>): Any? = when (method) {
        "agent/test" -> test()
        "agent/prepare" -> status()
        "session/new" -> newSession(params)
        "session/prompt" -> prompt(params)
        "session/cancel" -> cancel(params)
        "session/list" -> withAcpSessions(list(true))
        "session/load", "session/resume" -> loadSession(params)
        "session/set_name", "session/archive", "session/unarchive" -> manageConversation(method, params)
        "notifications/enable", "notifications/disable", "notifications/status", "notifications/sync" ->
            handleNotification(params + ("operation" to method.substringAfter('/')))
        "files/delete" -> handleDelete(params).let { linkedMapOf("deleted" to true) }
        "files/read", "files/write" -> linkedMapOf("result" to cn.com.cyvera.bot.mcp.readNaFile(this, params, method == "files/write"))
        else -> throw IllegalArgumentException("Method not found: $method")
    }

    suspend fun status(): Map<String, Any?> = cachedStatus.takeIf { it.isNotEmpty() } ?: requestCloudStatus().also { cachedStatus = it }

    suspend fun test(): Map<String, Any?> = try {
        linkedMapOf("agentId" to AcpAgentProfileStore.NA_CLOUD_AGENT_ID, "ready" to true, "status" to requestCloudStatus())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        linkedMapOf("agentId" to AcpAgentProfileStore.NA_CLOUD_AGENT_ID, "ready" to false, "error" to e.message, "failureKind" to (e as? NaRuntimeException)?.failureKind)
    }

    /** Whether the cloud recognises a repeated admission of the same message (so admission may be retried). */
    suspend fun supportsIdempotentAdmission(): Boolean = (status()["capabilities"] as? Map<*, *>)?.get("idempotentAdmission") == true

    /**
     * The cloud conversations ({sessions, eventCursor}); with sync each is bound to a local
     * conversation (created when missing) that takes its title.
     */
    suspend fun list(sync: Boolean): Map<String, Any?> {
        val connection = connection()
        val answer = request("GET", "/api/conversations") as Map<*, *>
        val sessions = (answer["conversations"] as? List<*>).orEmpty().mapNotNull { raw ->
            @Suppress("UNCHECKED_CAST")
            val record = raw as? Map<String, Any?> ?: return@mapNotNull null
            val remoteId = record["id"]?.toString() ?: return@mapNotNull null
            val sessionId = connection.prefix + remoteId
            val title = record["title"]?.toString()
            val metadata = naConversationListMetadata(record)
            linkedMapOf<String, Any?>(
                "sessionId" to sessionId,
                "conversationId" to if (sync) bind(sessionId, null, title) else acpAgentProfileStore.conversationForSession(sessionId),
                "title" to title,
                "updatedAt" to metadata?.updatedAt,
                "messageCount" to metadata?.messageCount,
                "preview" to metadata?.preview,
            )
        }
        return linkedMapOf("sessions" to sessions, "eventCursor" to answer["eventCursor"])
    }

    /**
     * Binds a cloud conversation to a local one (the given one, the one bound before, or a new
     * agent conversation) and names it; answers the local id.
     */
    suspend fun bind(sessionId: String, conversationId: Long?, title: String?): Long = bindMutex.withLock {
        val service = ConversationDomainService(appContext)
        val local = conversationId
            ?: acpAgentProfileStore.conversationForSession(sessionId)?.takeIf { service.getConversationPayload(it) != null }
            ?: (service.createConversation(title ?: "Na", "agent", agentId = AcpAgentProfileStore.NA_CLOUD_AGENT_ID)["id"] as Number).toLong()
        if (!title.isNullOrBlank() && service.getConversationPayload(local)?.get("title") != title) {
            service.updateConversationTitle(local, title)
        }
        bindingRepository.bind(local, sessionId, null)
        acpAgentProfileStore.recordConversation(local, AcpAgentProfileStore.NA_CLOUD_AGENT_ID, sessionId, sessionOwner(sessionId))
        local
    }

    /**
     * The cloud conversation a request names (sessionId or threadId, else the conversation's);
     * with create, a new one is made on the cloud when there is none. One of another owner is refused.
     */
    suspend fun resolveSession(args: Map<String, Any?>, connection: NaCloudConnection, create: Boolean): NaSession {
        val conversationId = longValue("conversationId", args)
        val sessionId = stringValue("sessionId", args) ?: stringValue("threadId", args)
            ?: conversationId?.let { acpAgentProfileStore.sessionForConversation(it) }
        if (sessionId != null) {
            if (sessionOwner(sessionId) != connection.prefix) throw NaRuntimeException("na_owner_conflict", "session_load")
            val local = conversationId ?: acpAgentProfileStore.conversationForSession(sessionId) ?: bind(sessionId, null, null)
            return NaSession(sessionId, sessionId.removePrefix(connection.prefix), local)
        }
        require(create) { "sessionId or conversationId is required" }
        val title = stringValue("title", args)
        val record = map(request("POST", "/api/conversations", mapOf("title" to title)) as Map<String, Any?>)
        val remoteId = record["id"]?.toString() ?: throw NaRuntimeException("na_response_invalid", "session_create")
        val id = connection.prefix + remoteId
        return NaSession(id, remoteId, bind(id, conversationId, record["title"]?.toString() ?: title))
    }

    suspend fun newSession(args: Map<String, Any?>): Map<String, Any?> {
        val session = resolveSession(args, connection(), true)
        return linkedMapOf("sessionId" to session.sessionId, "agentId" to AcpAgentProfileStore.NA_CLOUD_AGENT_ID, "conversationId" to session.conversationId)
    }

    /**
     * Sends the prompt's text as a message of the cloud conversation and follows the run it starts:
     * its items come as session/update events, its end as turn/completed (turn/failed on error);
     * the user message and the answer go into the local conversation's history.
     */
    suspend fun prompt(args: Map<String, Any?>): Map<String, Any?> {
        val connection = connection()
        return withContext(ConnectionRevision(revision.get())) {
            val session = resolveSession(args, connection, true)
            val sessionId = session.sessionId
            val local = session.conversationId
            val text = promptText(args)
            val turnId = stringValue("turnId", args) ?: UUID.randomUUID().toString()
            val projector = AgentNotificationProjector(turnId)
            promptOwners[sessionId] = PromptOwner(connection.managed, connection.generation)
            promptInputs[sessionId] = args
            cancelPending.remove(sessionId)
            historyRepository.storeAgentMessage(local, "$turnId-user", true, text, false)
            emit(withLocalIds(linkedMapOf("method" to "turn/started", "agentId" to AcpAgentProfileStore.NA_CLOUD_AGENT_ID), sessionId, local, turnId, true))
            val idempotent = supportsIdempotentAdmission()
            val job = sessionScope.async(currentCoroutineContext()[ConnectionRevision.Key]!!) {
                val admitted = admitMessage(
                    text, "$clientOriginId:$turnId", emptyList(), args + ("userMessageId" to "$turnId-user"),
                    sessionId, connection.prefix, idempotent,
                ) { !cancelPending.contains(sessionId) }
                awaitPromptCompletion(
                    admitted["runId"].toString(), sessionId, local, turnId, this@NaCloudRuntime, connection, currentCoroutineContext(), projector,
                )
            }
            prompts[sessionId] = job
            var failureKind: String? = null
            val (status, error) = try {
                val result = job.await()
                when (result["stopReason"]) {
                    "end_turn" -> "completed" to null
                    "cancelled" -> "cancelled" to null
                    else -> "error" to (result["error"]?.toString() ?: naRuntimeFailureMessage("na_request_rejected"))
                }
            } catch (e: CancellationException) {
                if (!currentCoroutineContext().isActive) throw e
                "cancelled" to null
            } catch (e: NaAttachmentCancelled) {
                "cancelled" to null
            } catch (e: Exception) {
                failureKind = (e as? NaRuntimeException)?.failureKind
                "error" to (e.message ?: e.javaClass.simpleName)
            } finally {
                prompts.remove(sessionId)
                promptInputs.remove(sessionId)
                promptOwners.remove(sessionId)
                cancelPending.remove(sessionId)
            }
            val answer = projector.projection.answerText()
            if (answer.isNotBlank()) historyRepository.storeAgentMessage(local, "$turnId-assistant", false, answer, status == "error")
            val end = linkedMapOf<String, Any?>(
                "method" to if (status == "error") "turn/failed" else "turn/completed",
                "status" to status,
                "error" to error,
                "failureKind" to failureKind,
                "agentId" to AcpAgentProfileStore.NA_CLOUD_AGENT_ID,
            )
            emit(withLocalIds(end.filterValues { it != null }, sessionId, local, turnId, false))
            linkedMapOf<String, Any?>(
                "threadId" to sessionId,
                "sessionId" to sessionId,
                "turnId" to turnId,
                "conversationId" to local,
                "status" to status,
                "stopReason" to when (status) { "completed" -> "end_turn"; "cancelled" -> "cancelled"; else -> "error" },
                "error" to error,
                "failureKind" to failureKind,
            )
        }
    }

    private fun promptText(args: Map<String, Any?>): String {
        val text = stringValue("text", args)
            ?: args["prompt"]?.let { normalize(mapOf("input" to it))["text"]?.toString() }
        return text?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("The prompt is empty")
    }

    /** Stops the session's running prompt; a message not yet admitted is not sent. */
    suspend fun cancel(args: Map<String, Any?>): Map<String, Any?> {
        val connection = connection()
        val sessionId = resolveSession(args, connection, false).sessionId
        cancelPending += sessionId
        val running = prompts[sessionId]
        running?.cancel()
        return linkedMapOf("sessionId" to sessionId, "cancelled" to (running != null))
    }

    /**
     * Syncs one cloud conversation's history into its local conversation: each run's user text and
     * answer become its messages (the runs this app admitted keep the ids of their turn).
     */
    suspend fun loadSession(args: Map<String, Any?>): Map<String, Any?> {
        val connection = connection()
        val session = resolveSession(args, connection, false)
        val detail = request("GET", "/api/conversations/${session.remoteId}") as Map<*, *>
        if (map(detail)["id"] != session.remoteId) throw NaRuntimeException("na_response_invalid", "session_load")
        val title = map(detail)["title"]?.toString()
        bind(session.sessionId, session.conversationId, title)
        val runs = (detail["runs"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        var messages = 0
        for (run in runs) {
            val turn = (run["clientMessageId"] as? String)?.takeIf { naRunIsLocal(clientOriginId, run) }?.substringAfterLast(':')
                ?: run["id"]?.toString() ?: continue
            val userText = (run["userText"] ?: run["input"])?.toString()
            if (!userText.isNullOrBlank()) {
                historyRepository.storeAgentMessage(session.conversationId, "$turn-user", true, userText, false)
                messages++
            }
            val answer = (run["items"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
                .filter { it["type"] == "agent_message" }
                .joinToString("") { it["text"]?.toString().orEmpty() }
            if (answer.isNotBlank()) {
                historyRepository.storeAgentMessage(session.conversationId, "$turn-assistant", false, answer, run["status"] == "failed")
                messages++
            }
        }
        return linkedMapOf(
            "sessionId" to session.sessionId,
            "conversationId" to session.conversationId,
            "title" to title,
            "runs" to runs.size,
            "messages" to messages,
        )
    }

    private suspend fun manageConversation(method: String, args: Map<String, Any?>): Map<String, Any?> {
        val session = resolveSession(args, connection(), false)
        val service = ConversationDomainService(appContext)
        when (method) {
            "session/set_name" -> service.updateConversationTitle(session.conversationId, stringValue("name", args) ?: stringValue("title", args))
            else -> service.setConversationArchived(session.conversationId, method == "session/archive")
        }
        return linkedMapOf("sessionId" to session.sessionId, "conversationId" to session.conversationId)
    }

    // ---- notifications ----

    /**
     * The Na message notifications: enable (for the signed-in owner; their reception runs in
     * NaMessageService), disable, status, and sync (one read of the feed, waiting up to waitMs for
     * news, posting what came).
     */
    suspend fun notificationRequest(args: Map<String, Any?>): Map<String, Any?> {
        when (stringValue("operation", args)) {
            "enable" -> {
                val connection = connection()
                val owner = currentOwnerPrefix(appContext) ?: throw NaRuntimeException("na_authentication_required", "connection")
                NaNotificationStore(appContext).write(
                    NaNotificationState(
                        enabled = true,
                        owner = owner,
                        lease = UUID.randomUUID().toString(),
                        development = !connection.managed,
                        baseUrl = connection.baseUrl,
                    )
                )
                if (!connection.managed) AppSecretStore.write("na.notifications.development_token", connection.developmentToken)
                NaMessageService.startReception(appContext)
            }
            "disable" -> NaNotificationDelivery.disable(appContext)
            "sync" -> return syncNotifications((args["waitMs"] as? Number)?.toInt() ?: 0) + NaNotificationDelivery.statePayload(appContext)
        }
        return NaNotificationDelivery.statePayload(appContext)
    }

    /** Reads the notifications feed once after the kept cursor and posts the new messages; answers how many. */
    suspend fun syncNotifications(waitMs: Int): Map<String, Any?> = NaNotificationDelivery.syncMutex.withLock {
        val connection = connection()
        val rev = revision.get()
        val store = NaNotificationStore(appContext)
        val state = store.read()
        check(state.enabled) { "Na notifications are off" }
        var delivered = 0
        withContext(ConnectionRevision(rev)) {
            val batch = naNotificationFeedRequest(connection, eventClient, state.cursor, waitMs) {
                connection === current && rev == revision.get()
            }
            NaNotificationDelivery.consume(appContext, state, batch, guardFunction(store, state, connection, rev)) { notification ->
                val conversationId = NaCloudNotificationRequestLambda(this@NaCloudRuntime, connection, store, state, rev).invoke(notification) as Long?
                NaNotificationDelivery.post(appContext, state, notification, conversationId)
                delivered++
            }
        }
        linkedMapOf("delivered" to delivered, "cursor" to store.read().cursor)
    }

    companion object {
        /** The preferences naming the development service: base_url (blank: the official service) and development_token. */
        const val SETTINGS = "na_cloud_connection"
        const val KEY_BASE_URL = "base_url"
        const val KEY_DEVELOPMENT_TOKEN = "development_token"
        private const val KEY_ORIGIN = "client_origin_id"
    }
}
