/*
 * Forwards notifications from a shared flow to a single server session, filtered by time and by
 * resource subscription. Construction launches a coroutine in the given scope that collects the
 * flow and hands each SendEvent to handleSendNotificationEvent. Events stamped before
 * fromTimestamp are dropped. List-changed notifications go straight to the session, while
 * resource-updated ones need a subscription whose timestamp is at or before the event. subscribe
 * and unsubscribe replace a persistent map under this object's lock, and the collector reads that
 * map without locking through a volatile field.
 */
package io.modelcontextprotocol.kotlin.sdk.server

import io.github.oshai.kotlinlogging.KotlinLogging
import io.modelcontextprotocol.kotlin.sdk.types.PromptListChangedNotification
import io.modelcontextprotocol.kotlin.sdk.types.ResourceListChangedNotification
import io.modelcontextprotocol.kotlin.sdk.types.ResourceUpdatedNotification
import io.modelcontextprotocol.kotlin.sdk.types.ToolListChangedNotification
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class SessionNotificationJob(
    session: ServerSession,
    scope: CoroutineScope,
    sendNotificationFlow: SharedFlow<*>,
    fromTimestamp: Long,
) {
    // Thread-safe copy-on-write structure for resource subscriptions with timestamps
    @Volatile
    private var resourceSubscriptions: PersistentMap<String, Long> = persistentMapOf()

    private val logger = KotlinLogging.logger {}

    init {
        logger.info { "Starting notification job from timestamp $fromTimestamp for session $session" }
    }

    /**
     * Collecting a SharedFlow never completes normally, so this coroutine runs until the scope or
     * job is cancelled.
     */
    private val job: Job = scope.launch {
        sendNotificationFlow.collect { value ->
            when (value) {
                is SendEvent -> {
                    handleSendNotificationEvent(value, session, fromTimestamp)
                }

                else -> {
                    // A value that is not a SendEvent is only logged, and collection continues.
                    logger.warn { "Received unexpected notification event: $value" }
                }
            }
        }
    }

    /** Sends the resource's updates stamped at or after timestamp to this session. */
    fun subscribe(resourceUri: String, timestamp: Long) {
        // The lock keeps concurrent read-modify-write updates from losing each other's entries;
        // subscribing again to the same URI replaces its timestamp.
        synchronized(this) { resourceSubscriptions = resourceSubscriptions.put(resourceUri, timestamp) }
    }

    fun unsubscribe(resourceUri: String) {
        synchronized(this) { resourceSubscriptions = resourceSubscriptions.remove(resourceUri) }
    }

    private suspend fun handleSendNotificationEvent(
        event: SendEvent,
        session: ServerSession,
        fromTimestamp: Long,
    ) {
        // With fromTimestamp 100, an event stamped 99 is skipped and one stamped 100 passes.
        if (event.timestamp < fromTimestamp) {
            logger.info { "Skipping notification emission ${event.timestamp} as it is older than subscription timestamp $fromTimestamp" }
            return
        }

        when (val notification = event.notification) {
            is PromptListChangedNotification,
            is ResourceListChangedNotification,
            is ToolListChangedNotification,
            -> {
                logger.info { "Emitting notification to session $session" }
                session.notification(notification)
            }

            is ResourceUpdatedNotification -> {
                val resourceUri = notification.params.uri
                // This reads whichever map snapshot was last published, without taking the lock.
                val subscriptionTimestamp = resourceSubscriptions[resourceUri]
                // An update for a URI this session never subscribed to is dropped without logging.
                if (subscriptionTimestamp == null) {
                    return
                }
                // With a subscription at 50, an update stamped 50 is sent and one stamped 49 is
                // skipped.
                if (event.timestamp >= subscriptionTimestamp) {
                    logger.info { "Emitting resource updated notification for resource ${notification.params.uri} to session $session" }
                    session.notification(notification)
                } else {
                    logger.info {
                        "Skipping resource updated notification for resource $resourceUri as it is older than subscription timestamp $subscriptionTimestamp"
                    }
                }
            }

            else -> logger.warn { "Received unexpected notification in send event: $notification" }
        }
    }
}
