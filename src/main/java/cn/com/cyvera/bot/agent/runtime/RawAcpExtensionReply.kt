/*
 * Carries an ACP extension reply's result and error as raw JSON.
 */
package cn.com.cyvera.bot.agent.runtime

import kotlinx.serialization.json.JsonElement

internal data class RawAcpExtensionReply(
    val result: JsonElement?,
    val error: JsonElement?
)
