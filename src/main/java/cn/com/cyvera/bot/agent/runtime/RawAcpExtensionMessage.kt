/*
 * Carries an ACP extension message's raw id, method and params, flagged as request or not.
 */
package cn.com.cyvera.bot.agent.runtime

import kotlinx.serialization.json.JsonElement

internal data class RawAcpExtensionMessage(
    val id: JsonElement?,
    val method: String,
    val params: JsonElement?,
    val isRequest: Boolean
)
