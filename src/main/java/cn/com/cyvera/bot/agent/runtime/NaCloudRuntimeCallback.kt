/*
 * Runs a deferred action tied to one connection and the generation it was made for; every kind
 * first calls requireCurrentConnection with those two values, and any kind other than 0 and 1 then
 * notifies the Flutter bridge.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.bot.webchat.FlutterChatSyncBridge

internal class NaCloudRuntimeCallback(
    private val kind: Int,
    private val runtime: NaCloudRuntime,
    private val connection: NaCloudConnection,
    private val generation: Long
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> runtime.requireCurrentConnection(connection, generation)
            1 -> runtime.requireCurrentConnection(connection, generation)
            else -> {
                // The dispatch happens only after this call returns, tagged with this connection's
                // prefix.
                runtime.requireCurrentConnection(connection, generation)
                FlutterChatSyncBridge.dispatch(
                    "onConversationListChanged",
                    mapOf(
                        "reason" to "na_cloud_history_changed",
                        "naOwnerPrefix" to connection.prefix
                    )
                )
            }
        }
    }
}
