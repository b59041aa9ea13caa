/*
 * Turns a packaged runtime bundle into a plugin in one of two modes, fixed by kind when the object
 * is built. The constructor fills appContext, runtimeProvider and platform with objects whose
 * types depend on kind. open, prepare and remove later cast those fields back to the types they
 * expect. For kind 0, bindRuntime publishes the provider and platform into the global
 * OmniFlowPythonRuntime before a plugin opens or the runtime is installed or updated. For kind 1,
 * the fields hold an installer and a validated sandbox bundle.
 */
package cn.com.cyvera.bot.plugin.official

import android.content.Context

import cn.com.cyvera.bot.omniflow.OmniFlow
import cn.com.cyvera.bot.omniflow.OmniFlowAppPlatform
import cn.com.cyvera.bot.omniflow.OmniFlowPluginRuntime
import cn.com.cyvera.bot.omniflow.OmniFlowPythonRuntime
import cn.com.cyvera.bot.plugin.OmniPlugin
import cn.com.cyvera.bot.plugin.runtime.RuntimeBundleAdapter
import cn.com.cyvera.bot.plugin.runtime.RuntimeBundleDefinition
import cn.com.cyvera.bot.plugin.runtime.RuntimeBundlePrepareMode
import cn.com.cyvera.bot.plugin.sandbox.SandboxBundleDefinition
import cn.com.cyvera.bot.plugin.sandbox.SandboxBundleTool

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Runtime bundle adapter with two variants selected by [kind]:
 * 1 builds a sandbox bundle from the packaged `bundle.json`,
 * any other value builds the OmniFlow Python runtime bundle.
 */
class OmniVlmLiteProvider(
    context: Context,
    definition: RuntimeBundleDefinition,
    val kind: Int
) : RuntimeBundleAdapter {
    val appContext: Context
    /**
     * Holds an OmniFlowRuntimeInstaller when kind is 1 and an OmniFlowRuntimeProvider otherwise;
     * later casts must match the branch that filled it.
     */
    val runtimeProvider: Any
    /**
     * Holds the decoded SandboxBundleDefinition when kind is 1 and an OmniFlowAppPlatform
     * otherwise.
     */
    val platform: Any

    init {
        when (kind) {
            1 -> {
                val applicationContext: Context = context.applicationContext
                appContext = applicationContext
                val runtimeSkill = definition.runtimeSkill
                runtimeProvider = OmniFlowRuntimeInstaller(applicationContext, runtimeSkill)
                // Reads all of bundle.json as UTF-8 from the skill's packaged asset folder; use
                // closes the reader even when reading throws, and a missing asset fails
                // construction.
                val text = BufferedReader(
                    InputStreamReader(
                        applicationContext.assets.open(runtimeSkill.packagedAssetPath + "/bundle.json"),
                        Charsets.UTF_8
                    ),
                    8192
                ).use { it.readText() }
                val bundle = SandboxBundleDefinition.json.decodeFromString(
                    SandboxBundleDefinition.serializer(),
                    text
                )
                val tools = bundle.tools
                // Each require throws IllegalArgumentException, so a malformed bundle stops
                // construction before platform is assigned.
                require(bundle.schemaVersion == 1) {
                    "Unsupported sandbox bundle schema: ${bundle.schemaVersion}"
                }
                require(tools.isNotEmpty()) { "Sandbox bundle must declare at least one tool" }
                // First tool name that is declared more than once, if any
                val duplicate = tools.groupBy { it.name }.entries.firstOrNull { it.value.size > 1 }?.key
                // For tools named a, b, a, the groupBy gives a two entries, so duplicate is a and
                // construction fails.
                require(duplicate == null) { "Duplicate sandbox bundle tool: $duplicate" }
                for (tool in tools) {
                    val name = tool.name
                    // matches tests the whole name against TOOL_NAME, not just a substring.
                    require(SandboxBundleTool.TOOL_NAME.matches(name)) {
                        "Invalid sandbox bundle tool name: $name"
                    }
                    require(tool.displayName.isNotBlank()) { "Sandbox bundle tool $name has no display name" }
                    require(tool.description.isNotBlank()) { "Sandbox bundle tool $name has no description" }
                    require(tool.executor in SandboxBundleTool.SUPPORTED_EXECUTORS) {
                        "Unsupported sandbox bundle executor: ${tool.executor}"
                    }
                }
                platform = bundle
            }
            else -> {
                appContext = context.applicationContext
                runtimeProvider = OmniFlowRuntimeProvider()
                // In this branch the installer lives inside the platform, while runtimeProvider
                // gets a fresh OmniFlowRuntimeProvider.
                platform = OmniFlowAppPlatform(OmniFlowRuntimeInstaller(appContext, definition.runtimeSkill))
            }
        }
    }

    // Points the shared Python runtime at this bundle and marks it installed but disabled.
    private fun bindRuntime() {
        val shared = OmniFlowPluginRuntime.shared
        // These casts hold only for the kind 0 fields; with sandbox fields they throw
        // ClassCastException.
        OmniFlowPythonRuntime.platform = platform as OmniFlowAppPlatform
        OmniFlowPythonRuntime.runtimeProvider = runtimeProvider as OmniFlowRuntimeProvider
        shared.installed = true
        shared.enabled = false
    }

    override fun open(): OmniPlugin =
        when (kind) {
            // Binding runs first so the new plugin finds this bundle's platform and provider in
            // the global runtime.
            0 -> {
                bindRuntime()
                OmniVlmLitePlugin(this)
            }
            else -> SandboxBundlePlugin(this)
        }

    override suspend fun prepare(mode: RuntimeBundlePrepareMode) {
        when (kind) {
            0 -> {
                val provider = runtimeProvider as OmniFlowRuntimeProvider
                val appPlatform = platform as OmniFlowAppPlatform
                // Rebinding before install or update also resets the shared runtime to installed
                // but disabled.
                bindRuntime()
                when (mode) {
                    RuntimeBundlePrepareMode.INSTALL -> provider.install(appContext, appPlatform)
                    RuntimeBundlePrepareMode.UPDATE -> {
                        // OmniFlow is shut down first, so the update runs while the runtime is
                        // stopped.
                        OmniFlow.shutdown()
                        provider.update(appContext, appPlatform)
                    }
                }
            }
            else -> {
                val installer = runtimeProvider as OmniFlowRuntimeInstaller
                // Passes true only for UPDATE and false for INSTALL, then leaves the installer
                // disabled.
                installer.resolvePackaged(mode == RuntimeBundlePrepareMode.UPDATE)
                installer.setEnabled(false)
            }
        }
    }

    override suspend fun remove() {
        when (kind) {
            0 -> {
                // Shared runtime state is uninstalled before the provider reclaims its files
                // through the same context and platform.
                OmniFlowPluginRuntime.shared.uninstall()
                (runtimeProvider as OmniFlowRuntimeProvider).reclaim(appContext, platform as OmniFlowAppPlatform)
            }
            else -> (runtimeProvider as OmniFlowRuntimeInstaller).reclaim()
        }
    }
}
