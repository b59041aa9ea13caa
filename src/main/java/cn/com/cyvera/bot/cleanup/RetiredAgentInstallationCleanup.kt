/*
 * Detects retired agent packages inside each supported terminal distribution's rootfs and removes
 * them, recording the outcomes in the "retired_agent_installations" preferences. cleanup walks the
 * supported specs and skips any where hasInstallation finds none of the probe paths. For each
 * remaining spec it asks confirm and then the caller's uninstall. Only when every found
 * installation is removed does it commit the overall completion flag.
 */
package cn.com.cyvera.bot.cleanup

import android.content.Context

import cn.com.cyvera.bot.agent.runtime.ManagedAgentUninstallReport

import com.rk.terminal.runtime.TerminalDistribution

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.CancellationException

internal object RetiredAgentInstallationCleanup {
    internal suspend fun cleanup(
        context: Context,
        confirm: (TerminalDistribution.Spec) -> Boolean,
        uninstall: suspend (TerminalDistribution.Spec) -> ManagedAgentUninstallReport,
    ): Boolean {
        val preferences = context.getSharedPreferences("retired_agent_installations", Context.MODE_PRIVATE)
        // Starts true, so a device with no installations at all still counts as complete.
        var complete = true
        for (spec in TerminalDistribution.supported) {
            if (!hasInstallation(context, spec)) continue
            // Cancellation propagates; any other failure counts as not removed.
            val removed = confirm(spec) && try {
                // Reached only when confirm returns true; the uninstall succeeds only if the
                // report is both ok and removed.
                uninstall(spec).let { it.ok && it.removed }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // Written even when false, so an earlier true for the same spec is overwritten; apply
            // saves asynchronously.
            preferences.edit().putBoolean("deepseek_v1_${spec.id}_removed", removed).apply()
            complete = complete && removed
        }
        // When any spec failed, short-circuiting skips writing the flag; otherwise the result
        // depends on the synchronous commit succeeding.
        return complete && preferences.edit().putBoolean("deepseek_v1_complete", true).commit()
    }

    internal fun hasInstallation(
        context: Context,
        spec: TerminalDistribution.Spec,
    ): Boolean {
        val rootfs = File(context.applicationInfo.dataDir, "local/${spec.rootfsDirectoryName}")
        val probes = listOf(
            "root/.npm-global/lib/node_modules/@deepseek-ai/dsh",
            "root/.npm-global/lib/node_modules/@deepseek-ai/dsh-acp-demo",
            "root/.npm-global/lib/node_modules/@openma/deepseek-harness-acp",
            "root/.npm-global/bin/dsh",
            "root/.npm-global/bin/dsh-acp",
            "root/.npm-global/bin/dsh-acp-android",
            "root/.npm-global/bin/dsh-acp-demo",
            "usr/local/bin/dsh",
            "usr/local/bin/dsh-acp",
            "usr/local/bin/dsh-acp-android",
            "usr/local/bin/dsh-acp-demo",
        )
        // NOFOLLOW_LINKS makes a dangling symlink in a bin directory still count as an
        // installation.
        return probes.any { Files.exists(File(rootfs, it).toPath(), LinkOption.NOFOLLOW_LINKS) }
    }
}
