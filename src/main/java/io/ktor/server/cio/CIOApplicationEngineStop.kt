/*
 * Returns a lambda to run in a coroutine scope that calls stopSuspend with the same grace period
 * and timeout only when invoked.
 */
package io.ktor.server.cio

import kotlinx.coroutines.CoroutineScope

internal fun CIOApplicationEngine.stopBlock(
    gracePeriodMillis: Long,
    timeoutMillis: Long,
): suspend CoroutineScope.() -> Unit = {
    stopSuspend(gracePeriodMillis, timeoutMillis)
}
