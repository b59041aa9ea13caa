package com.ai.assistance.operit.terminal.setup

import android.content.Context
import com.rk.terminal.runtime.TerminalDistribution

/** The shell commands that install the terminal's development tools and check for them. */
object EnvironmentSetupLogic {
    private val packages = mapOf("nodejs" to "nodejs npm", "python" to "python3 py3-pip", "git" to "git")
    private val commands = mapOf("nodejs" to "node", "python" to "python3", "git" to "git")

    /** The commands that install the components with the selected distribution's package manager. */
    fun buildInstallCommands(names: List<String>, sourceManager: SourceManager, context: Context): List<String> {
        val wanted = names.joinToString(" ") { packages[it] ?: it }
        return buildList {
            if (TerminalDistribution.selected().workingMode == TerminalDistribution.ubuntu.workingMode) {
                add("apt-get update")
                add("DEBIAN_FRONTEND=noninteractive apt-get install -y ${wanted.replace("py3-pip", "python3-pip")}")
            } else {
                add("apk add --no-cache $wanted")
            }
            val registry = sourceManager.npmRegistry
            if (registry != null && "nodejs" in names) add("npm config set registry '$registry'")
        }
    }

    /** One line per component: "__OMNI_PKG__:<name>=1" when its command is found, else "=0". */
    fun buildValidationCommands(names: List<String>): List<String> = names.map { name ->
        "if command -v ${commands[name] ?: name} >/dev/null 2>&1; then echo '__OMNI_PKG__:$name=1'; else echo '__OMNI_PKG__:$name=0'; fi"
    }

    /** One script of the commands, stopping at the first that fails. */
    fun buildInstallExecutionCommand(commands: List<*>): String = "set -e\n" + commands.joinToString("\n")
}
