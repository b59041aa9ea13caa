/*
 * Routes a call to one LocalAcpRuntime operation chosen by an integer code. The stored argument
 * map is passed whole, reduced to a single agentId string, or rebuilt into parameters for a raw
 * agent request. The instance holds no mutable state, so each invoke repeats the same runtime call
 * with the same arguments.
 */
package cn.com.cyvera.bot.agent.runtime

// Dispatches a prepared request to the runtime operation selected by classId.
class LocalAcpRuntimePrepareRequest(
    private val runtime: LocalAcpRuntime,
    private val canonicalArgs: Map<String, Any?>,
    private val classId: Int,
) {
    private suspend fun invokeSuspend(): Any? {
        // Each branch returns directly. Any classId without its own branch, including 26 and
        // negative values, falls through to listAcpSessions instead of failing.
        when (classId) {
            0 -> return runtime.testAgent(stringValue("agentId", canonicalArgs))
            1 -> return runtime.promptAcpSession(canonicalArgs)
            2 -> return runtime.cancelAcpSession(canonicalArgs)
            3 -> return runtime.setSessionMode(canonicalArgs)
            4 -> return runtime.setSessionConfigOption(canonicalArgs)
            5 -> return runtime.closeAcpSession(canonicalArgs)
            6 -> return runtime.deleteAcpSession(canonicalArgs)
            7 -> return runtime.cancelAcpRequest(canonicalArgs)
            // Codes 8 and 9 share archiveThread and differ only in the boolean flag passed.
            8 -> return runtime.archiveThread(canonicalArgs, true)
            9 -> return runtime.archiveThread(canonicalArgs, false)
            10 -> return runtime.setThreadName(canonicalArgs)
            11 -> return runtime.listModels(canonicalArgs)
            12 -> return runtime.readRunConfig(canonicalArgs)
            13 -> return runtime.setConfigOption(canonicalArgs)
            14 -> return runtime.listCollaborationModes(canonicalArgs)
            15 -> return runtime.startReview(canonicalArgs)
            16 -> {
                // methodId wins over method when both are present; with neither, the call fails
                // before any request is sent.
                val methodId = stringValue("methodId", canonicalArgs)
                    ?: stringValue("method", canonicalArgs)
                    ?: throw IllegalArgumentException("methodId is required")
                // Only non-null entries are sent to the agent.
                val params = linkedMapOf<String, Any?>(
                    "methodId" to methodId,
                    "_meta" to canonicalArgs["_meta"],
                ).filterValues { it != null }
                // Unlike codes 17 to 20, authentication sends only methodId and _meta, so other
                // keys in the argument map are dropped.
                return runtime.sendRawAgentRequest("authenticate", params)
            }
            // Codes 17 to 20 pass the arguments through AcpSessionCompatibility.wireParams under
            // fixed method names.
            17 -> return runtime.sendRawAgentRequest("logout", AcpSessionCompatibility.wireParams(canonicalArgs))
            18 -> return runtime.sendRawAgentRequest("providers/list", AcpSessionCompatibility.wireParams(canonicalArgs))
            19 -> return runtime.sendRawAgentRequest("providers/set", AcpSessionCompatibility.wireParams(canonicalArgs))
            20 -> return runtime.sendRawAgentRequest("providers/disable", AcpSessionCompatibility.wireParams(canonicalArgs))
            21 -> return runtime.prepareAgent(stringValue("agentId", canonicalArgs))
            22 -> return runtime.newAcpSession(canonicalArgs)
            23 -> return runtime.loadAcpSession(canonicalArgs)
            24 -> return runtime.resumeAcpSession(canonicalArgs)
            25 -> return runtime.forkAcpSession(canonicalArgs)
            27 -> return runtime.answerPermission(canonicalArgs)
            else -> return runtime.listAcpSessions(canonicalArgs)
        }
    }

    /**
     * The public entry point; being suspend, it must be called from a coroutine.
     */
    suspend operator fun invoke(): Any? = invokeSuspend()
}
