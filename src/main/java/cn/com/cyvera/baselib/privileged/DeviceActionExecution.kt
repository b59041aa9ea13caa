/*
 * Runs shell commands for one privileged request through a supplied command function, checking
 * coroutine cancellation and an access predicate before anything executes. `supports` decides
 * whether a system service offers an action by parsing its `cmd <service> help` output, and it
 * separates a proven absence from an unknown answer by throwing for the latter. `mutate` reads the
 * current state and runs the command only when the state differs from the expected value. It then
 * polls the observer until the state matches or its limits run out, and reports a verdict. Every
 * result passes through `result`, which stamps the request's id and action and flattens the JSON
 * data into a string map.
 */
package cn.com.cyvera.baselib.privileged

import java.util.regex.Pattern
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class DeviceActionExecution(
    val request: PrivilegedRequest,
    val userId: Int,
    private val command: suspend (String) -> PrivilegedResult,
    private val stillAllowed: () -> Boolean
) {
    suspend fun run(vararg args: String): PrivilegedResult {
        currentCoroutineContext().ensureActive()
        if (!stillAllowed()) throw DeviceActionException(
            "privileged_access_changed",
            "Privileged access changed before execution."
        )
        // Each argument is shell-quoted before joining with spaces, so an argument containing
        // spaces stays a single word.
        return command(args.joinToString(" ", transform = PrivilegedProcessRunner::shellQuote))
    }

    suspend fun supports(service: String, action: String): Boolean {
        val help = run("cmd", service, "help")
        // Only these two codes carry parseable help; any other code is rethrown with the original
        // result attached.
        if (help.code !in setOf("ok", "command_failed")) {
            throw DeviceActionException(help.code, help.message, help)
        }
        val output = "${help.stdout}\n${help.stderr}"
        val lines = output.lineSequence().map(String::trimEnd).filter(String::isNotEmpty).toList()
        // An exit code outside 0, -1 and 255, or any line such as a SecurityException, means the
        // probe itself failed rather than that the action is absent.
        if (help.exitCode !in setOf(0, -1, 255) || lines.any { HELP_ERROR.containsMatchIn(it) }) {
            throw DeviceActionException(
                "capability_probe_failed",
                "Could not inspect $service/$action support.",
                help
            )
        }

        val quotedAction = Pattern.quote(action)
        // The action must start the line and be followed by a space, tab, '[', '<' or the line
        // end, so "set" matches "set <key>" but not "setting".
        val actionPattern = Pattern.compile("^$quotedAction(?=[ \\t\\[<]|$)")
        val helpEntryLines = lines.filter {
            it.first().isWhitespace() && !HELP_HEADING.matches(it.trim())
        }
        // The smallest indent among indented non-heading lines is taken as the command-list
        // column; it is null when no such line exists.
        val commandListIndent = helpEntryLines.minOfOrNull { line ->
            line.takeWhile { it == ' ' || it == '\t' }.length
        }
        lines.forEach { line ->
            val indent = line.takeWhile { it == ' ' || it == '\t' }.length
            // Only unindented lines and lines at exactly the command column are checked, so with
            // commands at 2 spaces a description indented 4 spaces that mentions the action is
            // skipped.
            if (indent != 0 && indent != commandListIndent) return@forEach
            if (actionPattern.matcher(line.trimStart()).find()) return true
        }

        // Capped output cannot become a proven negative.
        if (help.data["truncated"] == "true") {
            throw DeviceActionException(
                "capability_probe_incomplete",
                "The $service help output is incomplete; support for $action is unknown.",
                help
            )
        }
        // A recognizable help listing establishes absence; an unknown format cannot.
        lines.forEach { line ->
            val normalized = line.trim()
            // A usage or commands heading, or a help entry, shows the output really is help, so a
            // missing match means the action is unsupported.
            if (HELP_HEADING.matches(normalized) || HELP_DECLARATION.matches(normalized)) {
                return false
            }
        }
        throw DeviceActionException(
            "capability_probe_failed",
            "The $service service did not return recognizable command help.",
            help
        )
    }

    suspend fun requireCommand(service: String, action: String) {
        if (!supports(service, action)) {
            throw DeviceActionException(
                "unsupported_action",
                "This system does not provide $service/$action."
            )
        }
    }

    fun query(scope: String, value: JsonElement?): PrivilegedResult {
        if (value == null || value == JsonNull) {
            return result(false, "state_unavailable", "The current device state could not be read.")
        }
        return result(
            true,
            "ok",
            "Device state read successfully.",
            buildJsonObject {
                put("userId", userId)
                put("scope", scope)
                put("value", value)
            }
        )
    }

    suspend fun mutate(
        expected: JsonElement,
        scope: String = "device",
        observe: suspend () -> JsonElement?,
        matcher: (JsonElement?) -> Boolean = { it == expected },
        execute: suspend () -> PrivilegedResult?
    ): PrivilegedResult {
        var before = observe()
        // When the state already matches, no command runs and `directResult` stays null.
        val directResult = if (matcher(before)) {
            null
        } else {
            currentCoroutineContext().ensureActive()
            // Revocation during the state read cannot become execution.
            if (!stillAllowed()) throw DeviceActionException(
                "privileged_access_changed",
                "Privileged access changed before execution."
            )
            execute()
        }
        // A null result, whether skipped or returned by `execute`, counts as accepted; only an
        // explicit `success == false` is a rejection.
        val accepted = directResult?.success != false
        // When nothing ran, the first reading is reused; otherwise the state is read again with
        // observation errors turned into null.
        var after = if (directResult == null) before else observeMutation(observe)
        val timeoutNanos = 3_000_000_000L
        val deadline = System.nanoTime() + timeoutNanos
        var attempt = 0
        // Polling stops after 12 retries 250 ms apart or after 3 s, whichever comes first, or as
        // soon as access is withdrawn; the deadline matters mainly when `observe` itself is slow.
        while (accepted && !matcher(after) && stillAllowed() && attempt < 12 &&
            System.nanoTime() < deadline
        ) {
            delay(250)
            after = observeMutation(observe)
            attempt++
        }

        // A null reading never verifies, even if the matcher would accept null.
        val verified = accepted && after != null && matcher(after)
        // The exit code is copied from the executed command and is null when no command ran.
        return result(
            verified,
            when {
                verified -> "ok"
                accepted -> "state_change_unconfirmed"
                // A rejected command reports its own result code.
                else -> directResult!!.code
            },
            when {
                verified -> "Device state verified."
                accepted -> "The request was submitted, but the target state is unconfirmed. Check the state before retrying."
                else -> "The system did not complete the operation."
            },
            buildJsonObject {
                put("userId", userId)
                put("scope", scope)
                put("before", before ?: JsonNull)
                put("after", after ?: JsonNull)
                put("expected", expected)
                put("commandAccepted", accepted)
                put("verified", verified)
                // `changed` is null unless both readings exist.
                put("changed", before?.let { o -> after?.let { a -> JsonPrimitive(o != a) } } ?: JsonNull)
            }
        ).copy(
            exitCode = directResult?.exitCode
        )
    }

    /**
     * Only `DeviceActionException` is absorbed; any other exception from `observe` propagates.
     */
    private suspend fun observeMutation(observe: suspend () -> JsonElement?): JsonElement? =
        try {
            observe()
        } catch (_: DeviceActionException) {
            // An unavailable observation is temporary during convergence.
            null
        }

    /**
     * For example, the string "abc" stays abc, the number 5 becomes "5", an object becomes its
     * JSON text, and null data yields an empty map.
     */
    fun result(
        success: Boolean,
        code: String,
        message: String,
        data: JsonObject? = null
    ) = PrivilegedResult(
        requestId = request.requestId,
        action = request.action,
        success = success,
        code = code,
        message = message,
        // The result carries a flat map: strings as they are, other JSON values as JSON text.
        data = data?.mapValues { (_, value) ->
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: value.toString()
        }.orEmpty()
    )

    private companion object {
        // The whole trimmed line must match: a line starting with "Usage:" or "subcmd:", or one
        // containing a word ending in "commands:".
        val HELP_HEADING = Regex("(?i)(?:usage:.*|.*\\bcommands:.*|subcmds?:.*)")
        val HELP_DECLARATION = Regex("help(?:[ \\t]+.*)?")
        val HELP_ERROR = Regex(
            "(?i)^\\s*(?:Exception occurred while executing\\b|" +
                "(?:java\\.[\\w.]+\\.)?(?:SecurityException|RemoteException)\\b|" +
                "(?:cmd:\\s*)?Permission (?:denied|denial)\\b)"
        )
    }
}
