package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The ACP agents the app knows: the built-in agent ("xiaowan-acp", run in-process), the cloud agent
 * ("na-cloud") and the managed agents installed in the terminal (kept in the "acp_agent_profiles"
 * preferences), and which agent, session and cloud owner each conversation runs with.
 */
class AcpAgentProfileStore(context: Context? = null) {
    /** The ids of agents the app no longer offers; their conversations stay readable. */
    class Catalog(val retiredAgentIds: Set<String>)

    val appContext: Context? = context?.applicationContext
    val catalog = Catalog(setOf(RETIRED_DEEPSEEK_AGENT_ID))

    private val preferences by lazy {
        requireNotNull(appContext) { "AcpAgentProfileStore needs a context" }.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    fun list(): List<AcpAgentProfile> = listOf(XIAOWAN, NA_CLOUD) + installed()

    fun get(agentId: String): AcpAgentProfile? = list().firstOrNull { it.id == agentId.trim() }

    /** The managed agents installed in the terminal. */
    fun installed(): List<AcpAgentProfile> {
        if (appContext == null) return emptyList()
        val stored: List<Map<String, Any?>> = Gson().fromJson(preferences.getString(KEY_INSTALLED, null) ?: return emptyList(), LIST_TYPE)
        return stored.mapNotNull { managedProfile(it) }
    }

    /** Keeps a managed agent's settings (replacing those of the same id). */
    fun saveInstalled(settings: Map<String, Any?>) {
        val id = requireNotNull(managedProfile(settings)) { "A managed agent needs an id, a command and a package" }.id
        val others = storedSettings().filter { it["id"] != id }
        preferences.edit().putString(KEY_INSTALLED, Gson().toJson(others + settings)).apply()
    }

    fun removeInstalled(agentId: String) {
        preferences.edit().putString(KEY_INSTALLED, Gson().toJson(storedSettings().filter { it["id"] != agentId })).apply()
    }

    private fun storedSettings(): List<Map<String, Any?>> =
        preferences.getString(KEY_INSTALLED, null)?.let { Gson().fromJson<List<Map<String, Any?>>>(it, LIST_TYPE) }.orEmpty()

    /** Records the agent, session and (for the cloud agent) owner a conversation runs with. */
    fun recordConversation(conversationId: Long, agentId: String, sessionId: String?, naOwner: String? = null) {
        val record = linkedMapOf<String, Any?>("agentId" to agentId, "sessionId" to sessionId, "naOwner" to naOwner)
        preferences.edit().putString("conversation.$conversationId", Gson().toJson(record))
            .apply { if (sessionId != null) putLong("session.$sessionId", conversationId) }
            .apply()
    }

    private fun conversationRecord(conversationId: Long): Map<String, Any?> =
        appContext?.let { preferences.getString("conversation.$conversationId", null) }
            ?.let { Gson().fromJson<Map<String, Any?>>(it, MAP_TYPE) }
            .orEmpty()

    fun sessionForConversation(conversationId: Long): String? = conversationRecord(conversationId)["sessionId"] as? String

    fun naOwnerForConversation(conversationId: Long): String? = conversationRecord(conversationId)["naOwner"] as? String

    fun agentIdForConversation(conversationId: Long): String? = conversationRecord(conversationId)["agentId"] as? String

    /** The conversation recorded with the session, if any. */
    fun conversationForSession(sessionId: String): Long? =
        appContext?.let { preferences.getLong("session.$sessionId", 0L) }?.takeIf { it > 0L }

    companion object {
        const val XIAOWAN_AGENT_ID = "xiaowan-acp"
        const val NA_CLOUD_AGENT_ID = "na-cloud"
        const val RETIRED_DEEPSEEK_AGENT_ID = "deepseek"
        private const val PREFERENCES = "acp_agent_profiles"
        private const val KEY_INSTALLED = "installed"
        private val LIST_TYPE = object : TypeToken<List<Map<String, Any?>>>() {}.type
        private val MAP_TYPE = object : TypeToken<Map<String, Any?>>() {}.type

        val XIAOWAN = AcpAgentProfile(XIAOWAN_AGENT_ID, "Xiaowan", "", emptyList(), builtIn = true)

        val NA_CLOUD = AcpAgentProfile(NA_CLOUD_AGENT_ID, "Na", "", emptyList(), builtIn = true)

        /**
         * A managed agent from its settings: {id, name, command, arguments, package (an npm spec,
         * name@version or name), harness (the adapter id), description}. It is installed with npm
         * and removed by the uninstall script's "npm:<package>:<command>" strategy.
         */
        fun managedProfile(settings: Map<String, Any?>): AcpAgentProfile? {
            val id = stringValue("id", settings) ?: return null
            val command = stringValue("command", settings) ?: return null
            val packageSpec = stringValue("package", settings) ?: return null
            val separator = packageSpec.lastIndexOf('@')
            val packageName = if (separator > 0) packageSpec.substring(0, separator) else packageSpec
            val harness = AcpHarnessAdapters.forId(stringValue("harness", settings))
            val runtime = AcpOfficialRuntime(
                discoveryCommand = command,
                managedAdapterPackage = packageSpec,
                managedAdapterPackages = listOf(packageName),
                managedAdapterHealthCommand = null,
                validateBeforeConfigWrite = false,
                harnessAdapter = harness,
                usesSharedProvider = harness.configAdapter != null,
                terminalPackageId = "nodejs",
                managedInstallScriptPath = null,
                managedInstallCommand = "npm install -g --no-audit --no-fund ${shellQuote(packageSpec)}",
                managedUninstallStrategy = ManagedAgentUninstallStrategy("npm:$packageName:$command"),
                preparationRevision = packageSpec,
                embedded = false,
                declaredCapabilities = emptyMap(),
            )
            val arguments = (settings["arguments"] as? List<*>).orEmpty().map { it.toString() }
            return AcpAgentProfile(id, stringValue("name", settings) ?: id, command, arguments, runtime, stringValue("description", settings).orEmpty())
        }
    }
}
