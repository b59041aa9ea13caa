package cn.com.cyvera.bot.agent.runtime

/** Returns a check that the connection and the expected notification state are still current. */
fun NaCloudRuntime.guardFunction(store: NaNotificationStore, expected: NaNotificationState, connection: NaCloudConnection, revision: Long): () -> Unit {
    // Nothing is checked when the guard is created; each call checks the connection first, then
    // the store.
    return {
        requireCurrentConnection(connection, revision)
        store.requireCurrent(expected)
    }
}
