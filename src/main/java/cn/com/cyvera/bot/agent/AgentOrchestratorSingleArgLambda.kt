/*
 * Maps kind to one of many single-argument bodies: Json builder setups, alarm status changes,
 * conversation entry checks, string formatting, and steps over Throwable causes, stack frames and
 * files. The input must have the type its kind casts to, or a ClassCastException is thrown.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.AgentConversationEntry
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.JsonBuilder

// Several single-argument lambdas share this class; kind selects which body runs.
public class AgentOrchestratorSingleArgLambda(
    private val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        val input = p0
        return when (kind) {
            0 -> {
                input as JsonBuilder
                input.ignoreUnknownKeys = true
                input.isLenient = true
                input.encodeDefaults = true
                input.prettyPrint = true
                Unit
            }
            1 -> {
                input as AgentAlarmToolService.ExactAlarmRecord
                input.copy(status = "countdown")
            }
            2 -> {
                input as AgentAlarmToolService.ExactAlarmRecord
                input.copy(status = "ringing")
            }
            3 -> {
                input as JsonBuilder
                input.ignoreUnknownKeys = true
                input.isLenient = true
                input.encodeDefaults = true
                // explicitNulls = false leaves null properties out of the encoded output.
                input.explicitNulls = false
                Unit
            }
            4 -> {
                input as JsonBuilder
                input.ignoreUnknownKeys = true
                Unit
            }
            5 -> {
                input as JsonBuilder
                input.ignoreUnknownKeys = true
                input.isLenient = true
                Unit
            }
            6 -> {
                input as AgentConversationEntry
                input.entryType == "tool_event"
            }
            7 -> {
                input as AgentConversationEntry
                // Pairs the entry with its payload as parsed by readMap.
                Pair(
                    input,
                    AgentConversationHistorySupport.readMap(input.payloadJson),
                )
            }
            8 -> input?.toString().orEmpty()
            // Gives two lowercase hex digits per byte, and negative bytes wrap, e.g. 10 gives "0a"
            // and -1 gives "ff".
            9 -> "%02x".format(input as Byte)
            10 ->
                if (input is Map<*, *>) {
                    // A map yields its trimmed "url" entry, or null if there is none; any other
                    // input yields its own trimmed string.
                    input["url"]?.toString()?.trim()
                } else {
                    input?.toString()?.trim()
                }
            11 -> (input as Pair<*, *>).first as AgentRuntimeContextRepository.AppQueryItem
            // Returns the next cause, or null at the end of the chain.
            12 -> (input as Throwable).cause
            13 -> (input as Throwable).cause
            14 -> (input as Throwable).cause
            15 -> (input as Throwable).cause
            16 -> (input as Throwable).cause
            // Locale.ROOT keeps the lowercasing the same whatever the device locale is.
            17 -> (input as Throwable).message.orEmpty().lowercase(Locale.ROOT)
            18 -> (input as Throwable).cause
            19 -> (input as Throwable).stackTrace.asSequence()
            // Keeps only frames whose class is in the cn.com.cyvera.bot package tree.
            20 -> (input as StackTraceElement).className.startsWith("cn.com.cyvera.bot.")
            21 -> {
                input as StackTraceElement
                "${input.className}.${input.methodName}:${input.lineNumber}"
            }
            22 -> (input as Throwable).cause
            23 -> (input as Throwable).cause
            24 -> (input as Throwable).cause
            // A null or blank message gives null.
            25 -> (input as Throwable).message?.trim()?.takeIf { it.isNotEmpty() }
            26 -> (input as Throwable).cause
            27 -> (input as Throwable).cause
            // Kind 28 rejects entries named "__MACOSX"; any other kind, including values above 28,
            // accepts only files named SKILL.md, ignoring case.
            28 -> (input as File).name != "__MACOSX"
            else -> (input as File).isFile && (input).name.equals("SKILL.md", ignoreCase = true)
        }
    }
}
