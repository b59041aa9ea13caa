package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import com.ai.assistance.operit.terminal.TerminalManager
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Managed agents' versions per distribution: what the terminal has installed, what the npm
 * registry offers, and whether an update is available. Each check is kept (preferences
 * "managed_agent_versions"), so a check without the registry reuses the last registry answer.
 */
class ManagedAgentUpdates(private val appContext: Context) {
    private val preferences = appContext.getSharedPreferences("managed_agent_versions", Context.MODE_PRIVATE)

    /** The version kept from the last check of the agent in the distribution. */
    internal fun stored(distributionId: String, agentId: String): ManagedAgentVersion? =
        preferences.getString("$distributionId/$agentId", null)?.let { Gson().fromJson(it, ManagedAgentVersion::class.java) }

    internal fun save(distributionId: String, agentId: String, version: ManagedAgentVersion) {
        preferences.edit().putString("$distributionId/$agentId", Gson().toJson(version)).apply()
    }

    internal fun forget(distributionId: String, agentId: String) {
        preferences.edit().remove("$distributionId/$agentId").apply()
    }

    /** The registry's latest version of the package. */
    internal suspend fun latestVersion(packageName: String): String = withContext(Dispatchers.IO) { fetchLatestVersion(packageName) }

    internal fun now(): Long = ManagedAgentClock()

    /**
     * Checks the managed agents in the distribution (the registry too when remote) and answers each
     * one's version payload by agent id.
     */
    suspend fun check(profiles: List<AcpAgentProfile>, distributionId: String, remote: Boolean): Map<String, Map<String, Any?>> {
        val managed = profiles.filter { it.officialRuntime?.managedAdapterPackage != null }
        val local = runCatching { probeAgentVersions(managed, distributionId) }
        managed.forEach { checkDistribution(it, distributionId, local, remote) }
        return managed.associate { profile -> profile.id to (stored(distributionId, profile.id)?.toPayload() ?: emptyMap()) }
    }

    /**
     * The installed version of each agent in the distribution (by its discovery command's
     * --version), run in the terminal; a command that is not installed maps to null.
     */
    suspend fun probeAgentVersions(
        ids: List<AcpAgentProfile>,
        distributionId: String,
    ): Map<String, String?> {
        // Both checks fail with the same message, so the caller always gets one instruction: the
        // requested distribution must be the selected one, and its runtime must be ready before
        // probing.
        if (TerminalDistribution.selected().id != distributionId) {
            error("Prepare the terminal environment before checking installed Agent versions")
        }
        if (!EmbeddedRuntimeInstaller.isCurrentDistributionReady(appContext)) {
            error("Prepare the terminal environment before checking installed Agent versions")
        }
        val terminal = TerminalManager.getInstance(appContext)
        val tasks = ids.map { profile ->
            mapOf(
                "id" to profile.id,
                "command" to checkNotNull(profile.officialRuntime).discoveryCommand,
            )
        }
        // Runs each profile's discovery command with --version in parallel under node and prints
        // one line: a marker prefix followed by a JSON object mapping id to version text.
        val script = buildString {
            append("export PATH=/root/.npm-global/bin:\$PATH\n")
            append("node -e '")
            // Every single quote in the JavaScript becomes '\'' so the whole program stays one
            // single-quoted shell argument. For example, require('x') closes the quoting, emits an
            // escaped quote, then reopens it.
            append(
                """
        const {execFile} = require('node:child_process');
        const targets = ${Gson().toJson(tasks)};
        Promise.all(targets.map(t => new Promise(resolve => {
          execFile(t.command, ['--version'], {timeout: 8000, maxBuffer: 32768}, (error, stdout, stderr) => {
            if (!error) return resolve([t.id, (stdout || stderr).trim()]);
            if (error.code === 'ENOENT') return resolve([t.id, null]);
            resolve(null);
          });
        }))).then(rows => console.log('__OMNI_AGENT_VERSIONS__' + JSON.stringify(Object.fromEntries(rows.filter(Boolean)))));
    """.trimIndent().replace("'", "'\\''")
            )
            append("'")
        }
        // The 15 s budget is longer than the 8 s per-command timeout in the script, so one slow
        // command is cut off inside node while the others still report.
        val result = terminal.executeHiddenCommand(
            script,
            "acp-agent-version-probe-$distributionId",
            15_000L,
            TerminalDistribution.fromId(distributionId),
        )
        if (!result.isOk || result.exitCode != 0) error("Agent version probe failed")
        val marker = "__OMNI_AGENT_VERSIONS__"
        // Only the marker line is read and any other output is ignored. If that line is absent,
        // the probe counts as incomplete.
        val row = result.output.lineSequence().firstOrNull { it.startsWith(marker) }
            ?: error("Agent version probe did not complete")
        // A command that is not found (ENOENT) maps to id -> null. The script drops any other
        // failure, and this step drops text that parseAgentVersion rejects, so those ids are
        // absent from the map.
        return JsonParser.parseString(row.removePrefix(marker)).asJsonObject.entrySet()
            .mapNotNull { (id, raw) ->
                if (raw is JsonNull) id to null
                else parseAgentVersion(raw.asString)?.let { id to it }
            }
            .toMap()
    }
}
