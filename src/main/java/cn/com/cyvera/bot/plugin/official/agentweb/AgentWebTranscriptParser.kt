package cn.com.cyvera.bot.plugin.official.agentweb

import cn.com.cyvera.bot.plugin.OmniPluginPlatformFunction

/** Finds the address an agent's web server prints when it is ready (a loopback http URL). */
object AgentWebTranscriptParser {
    val urlCandidateRegex = Regex("https?://[^\\s\"'<>`]+")

    fun findUrl(transcript: String): String? =
        (OmniPluginPlatformFunction(10)(transcript) as Sequence<*>)
            .map { OmniPluginPlatformFunction(11)(it) as String }
            .firstOrNull { url ->
                val host = url.substringAfter("://").substringBefore('/').substringBefore('?').substringBeforeLast(':')
                host == "127.0.0.1" || host == "localhost"
            }
}
