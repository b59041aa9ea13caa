/*
 * Posts a user message to a conversation and, if the post fails in certain ways or the message is
 * being cancelled, asks the server whether it was admitted anyway. A successful post must return a
 * non-blank runId. On failure, the conversation's runs are searched for the one whose
 * clientMessageId equals the reservation. A single consistent match is returned as if the post had
 * succeeded, and an inconsistent match becomes a 409 failure. A complete run list without a match
 * lets a cancellation surface as NaAttachmentCancelled, and every other outcome becomes
 * na_admission_unconfirmed wrapping the original cause.
 */
package cn.com.cyvera.bot.agent.runtime

import java.util.concurrent.CancellationException

internal suspend fun NaCloudRuntime.admitMessage(
    inputText: String,
    cloudReservation: String,
    attachmentIds: List<String>,
    args: Map<String, Any?>,
    id: String,
    prefix: String,
    idempotent: Boolean,
    checkActive: () -> Boolean,
): Map<String, Any> {
    val originId = clientOriginId
    // If id does not start with prefix it is used unchanged as the session id.
    val sessionId = id.removePrefix(prefix)
    val body = mutableMapOf<String, Any?>(
        "text" to inputText,
        "clientMessageId" to cloudReservation,
        "clientOriginId" to originId,
        "attachmentIds" to attachmentIds,
    )
    // Only a non-blank user message id is sent, and only then is it compared against the
    // remembered run.
    args["userMessageId"]?.toString()?.takeIf { it.isNotBlank() }
        ?.let { body["clientUserMessageId"] = it }
    return try {
        @Suppress("UNCHECKED_CAST")
        (
            request(
                "POST",
                "/api/conversations/$sessionId/messages",
                body,
                idempotent,
                checkActive,
            ) as Map<String, Any>
            ).also { response ->
            if ((response["runId"] as? String).isNullOrBlank()) {
                throw NaRuntimeException(
                    "na_response_invalid",
                    "message_admission",
                )
            }
        }
    } catch (cancelled: CancellationException) {
        // Coroutine cancellation is rethrown before the general handler, so it never triggers the
        // admission probe.
        throw cancelled
    } catch (cause: Exception) {
        // A cancelled message always goes to the probe, whatever the failure kind.
        val cancelled = cause is NaAttachmentCancelled ||
            cancelPending.contains(id)
        val failure = cause as? NaRuntimeException
        // A cause that is not an NaRuntimeException has a null failure kind, which is not in the
        // set, so it is rethrown unless cancelled.
        if (!cancelled && failure?.failureKind !in setOf<String?>(
                "na_connection_failed",
                "na_request_timeout",
                "na_service_unavailable",
                "na_response_invalid",
            )
        ) {
            throw cause
        }
        // Ask the server whether the message was admitted before the failure.
        val remembered = try {
            val detail = request("GET", "/api/conversations/$sessionId") as Map<*, *>
            if (map(detail)["id"] != sessionId) {
                throw NaRuntimeException("na_response_invalid", "message_admission")
            }
            val rawRuns = detail["runs"] as? List<*>
                ?: throw NaRuntimeException("na_response_invalid", "message_admission")
            val runs = rawRuns.map { raw ->
                raw as? Map<*, *> ?: throw NaRuntimeException("na_response_invalid", "message_admission")
            }
            val matching = runs.filter { it["clientMessageId"] == cloudReservation }
            // Two runs sharing one reservation cannot be told apart, so the response is treated as
            // invalid.
            if (matching.size > 1) {
                throw NaRuntimeException("na_response_invalid", "message_admission")
            }
            val run = matching.singleOrNull()
            val attachments = (run?.get("attachments") as? List<*>).orEmpty()
                .map { item -> (item as? Map<*, *>)?.get("id") }
            // Both branches compare against the trimmed text; with attachments, the ids must match
            // in the same order.
            val contentMatches = if (attachmentIds.isEmpty()) {
                run?.get("input") == inputText.trim() &&
                    attachments.isEmpty()
            } else {
                run?.get("userText") == inputText.trim() &&
                    attachments == attachmentIds
            }
            // Missing origin or conversation fields on the run count as matching; present but
            // different values do not.
            if (run != null && !(
                    contentMatches &&
                        (run["clientOriginId"] == null || run["clientOriginId"] == originId) &&
                        (run["conversationId"] == null || run["conversationId"] == sessionId) &&
                        (
                            body["clientUserMessageId"] == null ||
                                run["clientUserMessageId"] == body["clientUserMessageId"]
                            )
                    )
            ) {
                throw naHttpFailure(409, null, "message_admission")
            }
            val rememberedId = run?.let {
                (it["id"] as? String)?.takeIf { runId -> runId.isNotBlank() }
                    ?: throw NaRuntimeException("na_response_invalid", "message_admission")
            }
            // Only a complete run list without a match proves the message was never admitted.
            val absenceConfirmed = run == null &&
                detail["hasMoreRuns"] != true &&
                detail["runDetailsMayBeTruncated"] != true &&
                detail["nextRunCursor"] == null
            rememberedId to absenceConfirmed
        } catch (probeCancelled: CancellationException) {
            throw probeCancelled
        } catch (probe: Exception) {
            val probeFailure = probe as? NaRuntimeException
            // Conflicts and access or connection problems from the probe propagate as they are;
            // any other probe failure leaves the outcome unknown (null, false).
            if (probeFailure?.statusCode == 409 ||
                probeFailure?.failureKind in setOf<String?>(
                    "na_authentication_required",
                    "na_permission_denied",
                    "na_connection_changed",
                    "na_owner_conflict",
                    "na_tls_certificate_failure",
                )
            ) {
                throw probe
            }
            null to false
        }
        // A remembered run yields a map holding only runId; otherwise cancellation is reported
        // only when absence was confirmed.
        remembered.first?.let { runId -> mapOf("runId" to runId) }
            ?: if (cancelled && remembered.second) {
                throw NaAttachmentCancelled()
            } else {
                throw NaRuntimeException(
                    "na_admission_unconfirmed",
                    "message_admission",
                    failure?.statusCode,
                    cause,
                )
            }
    }
}
