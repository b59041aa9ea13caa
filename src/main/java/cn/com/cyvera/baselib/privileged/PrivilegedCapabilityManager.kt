/*
 * Keeps one process-wide manager that chooses a privileged provider, either root checked through a
 * probe process or Shizuku, and sends shell and device requests to it. getStatus prefers a granted
 * root snapshot over Shizuku, and reserve fixes that status inside an Access. Each Access
 * operation checks that the captured provider, backend and generation still match before anything
 * runs. Persistent shell sessions are stored in a shared registry keyed by session id, and every
 * session operation must match the stored owner, ACP session and status binding. The root
 * controller's callback shuts down the root executor and drops root-bound sessions.
 */
package cn.com.cyvera.baselib.privileged

import android.content.Context
import cn.com.cyvera.baselib.shizuku.ShizukuCapabilityManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

class PrivilegedCapabilityManager private constructor(
    context: Context
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope,
     * which is handed to the root controller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val shizuku = ShizukuCapabilityManager.get(appContext)
    private val sessions = PrivilegedSessionRegistry()
    /**
     * Android gives each user a uid range of 100000, so uid 1010123 gives user id 10.
     */
    private val userId = android.os.Process.myUid() / 100000
    /**
     * These lambdas read root lazily; root is only assigned in init, so the runner must not call
     * them during construction.
     */
    private val runner = PrivilegedProcessRunner(
        true,
        File(appContext.cacheDir, "privileged-processes"),
        android.os.Process.myPid(),
        { root.snapshot.enabled },
        { root.markUnavailable(RootAccessStatus.DENIED) })
    private val rootExecutor = PrivilegedCommandExecutor(
        PrivilegedBackend.ROOT, PrivilegedProvider.ROOT, runner)
    private val device = PrivilegedDeviceController(appContext, userId)
    /**
     * Assigned in init because its callback uses rootExecutor and sessions, which must already be
     * initialised above.
     */
    lateinit var root: RootAccessController
        private set

    /**
     * The property initialisers above run first, so the cleanup and controller setup happen once
     * per process, since get keeps a single instance.
     */
    init {
        // Remove leftover process lease files.
        File(appContext.cacheDir, "privileged-processes").listFiles()
            ?.filter { it.name.startsWith("process-") && it.name.endsWith(".lease") }
            ?.forEach { it.delete() }
        root = RootAccessController(
            RootAccessPreferences(appContext.getSharedPreferences("omni_root_access", Context.MODE_PRIVATE)),
            scope,
            { checkRootAccess() }
        ) {
            // When the controller calls this, root commands stop and every session bound to root
            // is dropped, so later calls fail with session_not_found.
            rootExecutor.shutdown()
            sessions.map.entries.removeAll { it.value.status.provider == PrivilegedProvider.ROOT }
        }
    }

    /**
     * Taking root.lock and setting the flag makes repeat calls do nothing; a root check restarts
     * only if root is enabled and the stored flag says it was granted before.
     */
    fun initialize() {
        synchronized(root.lock) {
            if (!root.initialized) {
                root.initialized = true
                if (root.snapshot.enabled && root.preferences.prefs.getBoolean("previously_granted", false)) {
                    root.startCheck()
                }
            }
        }
    }

    /**
     * Blocks the caller while it runs id -u under the runner, with a limit of 30.
     */
    fun runRootCheck() = runner.execute(
        "root-probe", listOf("/system/bin/id", "-u"), 30L) { true }

    private suspend fun checkRootAccess(): RootAccessStatus {
        // runInterruptible runs the blocking check so that cancelling the caller interrupts the
        // thread doing it.
        val result = runInterruptible(Dispatchers.IO) { runRootCheck() }
        // Access counts as granted only when the check succeeded and its output, trimmed, is
        // exactly "0" (so "0\n" passes). Otherwise a timeout wins over the "root_denied" code, and
        // any other failure is reported as unavailable.
        return if (!result.success || result.stdout.trim() != "0") {
            if (result.timedOut) RootAccessStatus.TIMED_OUT
            else if (result.errorCode == "root_denied")
                RootAccessStatus.DENIED else RootAccessStatus.UNAVAILABLE
        } else {
            RootAccessStatus.GRANTED
        }
    }

    /**
     * Shizuku is read first and root then overrides it, so with both granted the result is ROOT;
     * with neither it is the default status.
     */
    fun getStatus(): PrivilegedStatus {
        val shizukuStatus = shizuku.getStatus()
        val status = if (shizukuStatus.isGranted) {
            PrivilegedStatus(
                PrivilegedProvider.SHIZUKU,
                shizukuStatus.backend,
                shizuku.binderGeneration.get(),
                PrivilegedActionPolicy.visibleAgentActions(shizukuStatus.backend)
            )
        } else {
            PrivilegedStatus()
        }
        val rootStatus = root.snapshot
        if (rootStatus.granted) {
            return PrivilegedStatus(
                PrivilegedProvider.ROOT,
                PrivilegedBackend.ROOT,
                rootStatus.generation,
                PrivilegedActionPolicy.visibleAgentActions(PrivilegedBackend.ROOT)
            )
        }
        return status
    }

    /**
     * With no sessionId, the current status is used. With one, the binding's status is used only
     * when owner and ACP session both match; otherwise a default status is used, and the Access
     * built from it fails later rather than here.
     */
    fun reserve(
        ownerId: String,
        sessionId: String?,
        acpSessionId: String?
    ): Access {
        val sessionStatus = if (sessionId == null) {
            getStatus()
        } else {
            sessions.map[sessionId]
                ?.takeIf { it.ownerId == ownerId && it.acpSessionId == acpSessionId }
                ?.status ?: PrivilegedStatus()
        }
        return Access(ownerId, acpSessionId, sessionStatus)
    }

    /**
     * Every operation is checked against the status captured at reserve time, not against the live
     * one.
     */
    inner class Access(
        private val ownerId: String,
        private val acpSessionId: String?,
        val status: PrivilegedStatus
    ) {
        /**
         * Sets confirmed to true itself; the session check is skipped because the request has no
         * sessionId.
         */
        suspend fun executeRawShell(
            command: String,
            timeoutSeconds: Int?,
            cwd: String?,
            environment: Map<String, String>?
        ): PrivilegedResult = execute(PrivilegedRequest(
            UUID.randomUUID().toString(),
            "shell.exec",
            mapOf("confirmed" to "true"),
            command = command,
            timeoutSeconds = timeoutSeconds,
            workingDirectory = cwd,
            environment = environment.orEmpty(),
            userId = userId
        ), checkSession = true)

        /**
         * Without confirmed the confirmed argument is left out, so execute can return
         * confirmation_required for this action.
         */
        suspend fun startPrivilegedSession(
            sessionName: String?,
            cwd: String?,
            environment: Map<String, String>?,
            confirmed: Boolean
        ): PrivilegedResult {
            // Local copy so the null and blank check applies to the value used below.
            val acpSessionId = acpSessionId
            if (acpSessionId.isNullOrBlank()) {
                throw IllegalArgumentException("An ACP session is required for a persistent privileged shell.")
            }
            val sessionId = UUID.randomUUID().toString()
            val request = PrivilegedRequest(
                requestId = UUID.randomUUID().toString(),
                action = "shell.session_start",
                arguments = (if (confirmed) {
                    mapOf("confirmed" to "true")
                } else {
                    emptyMap()
                }) + mapOf("sessionName" to (sessionName ?: "")),
                sessionId = sessionId,
                workingDirectory = cwd,
                environment = environment.orEmpty(),
                userId = userId)
            val result = execute(request, checkSession = false)
            if (!result.success) return result
            // The binding is registered before the validity recheck because stopPrivilegedSession
            // refuses ids without a matching binding; a random UUID clash throws
            // IllegalStateException.
            if (sessions.map.putIfAbsent(sessionId, PrivilegedSessionRegistry.Binding(ownerId, acpSessionId, status)) != null) {
                error("session_exists")
            }
            // Access may have changed while the session started; the new session is stopped and
            // the start is reported as failed.
            if (!isValid()) {
                stopPrivilegedSession(sessionId)
                return failure(PrivilegedRequest(result.requestId, result.action), "privileged_access_changed")
            }
            return result
        }

        /**
         * Skips execute and isValid, so a session can still be stopped after access changed, but
         * only by an Access whose owner, ACP session and status equal the stored binding.
         */
        suspend fun stopPrivilegedSession(sessionId: String): PrivilegedResult {
            val request = PrivilegedRequest(UUID.randomUUID().toString(),
                "shell.session_stop",
                sessionId = sessionId,
                userId = userId)
            val binding = PrivilegedSessionRegistry.Binding(ownerId, acpSessionId, status)
            if (sessions.map[sessionId] != binding) {
                return failure(request, "session_not_found")
            }
            val result = when (status.provider) {
                PrivilegedProvider.ROOT -> runInterruptible(Dispatchers.IO) {
                    rootExecutor.stopExistingSession(request)
                }
                PrivilegedProvider.SHIZUKU -> shizuku.stopExistingSession(
                    request,
                    status.generation)
                PrivilegedProvider.NONE -> failure(request, "session_not_found")
            }
            // Other failures keep the entry so a later close can retry; a NONE provider yields
            // session_not_found and the entry is dropped.
            if (result.success || result.code == "session_not_found") {
                sessions.map.remove(sessionId, binding)
            }
            return result.copy(backend = status.backend, provider = status.provider)
        }

        /**
         * Like executeRawShell, marks the request confirmed itself.
         */
        suspend fun execPrivilegedSession(
            sessionId: String,
            input: String,
            timeoutSeconds: Int?
        ): PrivilegedResult = execute(PrivilegedRequest(
            UUID.randomUUID().toString(),
            "shell.session_exec",
            mapOf("confirmed" to "true"),
            command = input,
            timeoutSeconds = timeoutSeconds,
            sessionId = sessionId,
            userId = userId), checkSession = true)

        suspend fun readPrivilegedSession(sessionId: String): PrivilegedResult = execute(
            PrivilegedRequest(UUID.randomUUID().toString(),
            "shell.session_read",
            sessionId = sessionId,
            userId = userId), checkSession = true)

        /**
         * Order: session binding, access validity, confirmation, then device controller or direct
         * dispatch, and finally error codes update root state and the registry.
         */
        suspend fun execute(
            request: PrivilegedRequest,
            checkSession: Boolean = false
        ): PrivilegedResult {
            // Only runs for session calls that carry an id; a binding stored with another owner or
            // status counts as missing.
            if (checkSession && request.sessionId != null && sessions.map[request.sessionId] !=
                    PrivilegedSessionRegistry.Binding(
                        ownerId,
                        acpSessionId,
                        status)) {
                return failure(request, "session_not_found")
            }
            if (!isValid()) return failure(request, "privileged_access_changed")
            if (PrivilegedActionPolicy.requiresConfirmation(request.action) && request.arguments["confirmed"] != "true") {
                return failure(request, "confirmation_required").copy(requiresConfirmation = true)
            }
            // Device actions get the captured backend, a validity check and a dispatch that
            // replaces the command, so each step they run goes through dispatch.
            val result = if (request.action in PrivilegedDeviceController.actions) {
                device.execute(
                    request,
                    status.backend,
                    ::isValid,
                    { dispatch(request.copy(command = it)) }
                )
            } else {
                dispatch(request)
            }
            if (result.code == "root_denied") root.markUnavailable(RootAccessStatus.DENIED)
            if (result.code == "root_unavailable") root.markUnavailable(RootAccessStatus.UNAVAILABLE)
            // Drops the id whatever binding it held, since the provider no longer knows the
            // session.
            if (result.code == "session_not_found" && request.sessionId != null) {
                sessions.map.remove(request.sessionId)
            }
            return result.copy(backend = status.backend, provider = status.provider)
        }

        private suspend fun dispatch(request: PrivilegedRequest): PrivilegedResult {
            // Checked again because the device controller may dispatch after earlier steps, and
            // access can change in between.
            if (!isValid()) return failure(request, "privileged_access_changed")
            return when (status.provider) {
                PrivilegedProvider.NONE -> failure(request, "permission_denied")
                PrivilegedProvider.ROOT -> runInterruptible(Dispatchers.IO) {
                    rootExecutor.execute(request)
                }
                PrivilegedProvider.SHIZUKU -> shizuku.execute(
                    request,
                    status.generation,
                    status.backend)
            }
        }

        /**
         * Any code other than the two named ones gets the generic access-changed message.
         */
        fun failure(request: PrivilegedRequest, code: String): PrivilegedResult =
            PrivilegedResult(request.requestId,
                request.action,
                false,
                code,
                when (code) {
                    "confirmation_required" -> "This action requires ACP client permission."
                    "session_not_found" ->
                        "The privileged session is unavailable or belongs to another conversation."
                    else -> "Privileged access changed or is unavailable; no action was executed."
                },
                backend = status.backend,
                provider = status.provider)

        /**
         * A re-grant makes old Access objects invalid: a status captured at root generation 3
         * fails once the snapshot reaches generation 4.
         */
        fun isValid(): Boolean = when (status.provider) {
            PrivilegedProvider.NONE -> false
            PrivilegedProvider.ROOT -> root.snapshot.let {
                it.granted && it.generation == status.generation
            }
            PrivilegedProvider.SHIZUKU -> shizuku.getStatus().let {
                it.isGranted && it.backend == status.backend && shizuku.binderGeneration.get() == status.generation
            }
        }
    }

    companion object {
        @Volatile private var instance: PrivilegedCapabilityManager? = null
        /**
         * Double-checked locking on the volatile field makes every caller get the same instance.
         */
        fun get(context: Context) = instance ?: synchronized(Companion) {
            instance ?: PrivilegedCapabilityManager(context).also { instance = it }
        }
    }

    suspend fun closeAcpSession(acpSessionId: String) {
        // Every session is stopped before a failure is reported.
        val results = mutableListOf<PrivilegedResult>()
        // filterValues returns a new map, so stopPrivilegedSession can remove entries from the
        // registry while this loop runs.
        sessions.map
            .filterValues { it.acpSessionId == acpSessionId }
            .forEach { (sessionId, binding) ->
                val access = Access(binding.ownerId, acpSessionId, binding.status)
                val result = access.stopPrivilegedSession(sessionId)
                results += result
            }
        // Only the first failure that isn't session_not_found is thrown, as IllegalStateException.
        results.forEach { result ->
            if (!result.success && result.code != "session_not_found") {
                error("Could not close privileged shell: ${result.code}")
            }
        }
    }
}
