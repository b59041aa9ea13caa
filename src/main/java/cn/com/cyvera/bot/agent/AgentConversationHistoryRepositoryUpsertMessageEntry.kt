/*
 * Saves one conversation entry keyed by its entry id, reusing the stored row's database id and
 * creation time when one exists. Offloaded messages are skipped outright. When the stored and
 * incoming entries are both ui_card, a stored streamMeta survives an update that lacks one. For
 * deep_thinking cards, stored thinking text and its truncation fields are kept when the update's
 * text is blank. Every write is followed by a metadata refresh for the conversation.
 */
package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.database.AgentConversationEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AgentConversationHistoryRepository.upsertMessageEntry(
  conversationId: Long,
  conversationMode: String?,
  entryId: String,
  entryType: String,
  status: String,
  summary: String,
  payload: LinkedHashMap<String, Any?>,
  createdAt: Long
) {
  withContext(Dispatchers.IO) {
    // This returns before both the write and the metadata refresh, so the stored entry stays as it
    // was.
    if (AgentHistoryDisplayProjection.isOffloadedMessage(payload)) return@withContext
    val resolvedMode = resolveConversationMode(conversationId, conversationMode)
    val existing = loadThreadEntryByIdSafe(conversationId, resolvedMode, entryId)

    // Merging happens only when both sides are ui_card; any other pairing replaces the stored
    // payload with the incoming one as given.
    val effectivePayload =
      if (entryType == "ui_card" && existing != null && existing.entryType == "ui_card") {
        val existingPayload = AgentConversationHistorySupport.readMap(existing.payloadJson)
        val mergedPayload = payload.toMutableMap()
        if (payload["streamMeta"] == null) {
          existingPayload["streamMeta"]?.let { mergedPayload["streamMeta"] = it }
        }
        val existingCard = AgentConversationHistorySupport.toStringAnyMap(
          AgentConversationHistorySupport.toStringAnyMap(existingPayload["content"])["cardData"]
        )
        val incomingContent = AgentConversationHistorySupport.toStringAnyMap(mergedPayload["content"])
        val incomingCard = AgentConversationHistorySupport.toStringAnyMap(incomingContent["cardData"])
        if (existingCard["type"]?.toString() == "deep_thinking" &&
          incomingCard["type"]?.toString() == "deep_thinking"
        ) {
          val existingThinking =
            AgentTextSanitizer.sanitizeUtf16(existingCard["thinkingContent"]?.toString().orEmpty())
          val incomingThinking =
            AgentTextSanitizer.sanitizeUtf16(incomingCard["thinkingContent"]?.toString().orEmpty())
          // Keep the earlier thinking text when an update arrives without it.
          if (existingThinking.isNotBlank() && incomingThinking.isBlank()) {
            // New maps are built from the incoming card and content, so the maps read from the
            // payloads are not edited in place.
            val preservedCard = LinkedHashMap<String, Any?>(incomingCard)
            preservedCard["thinkingContent"] = existingThinking
            // Each truncation field is copied only where the stored card has a non-null value;
            // otherwise the incoming card's value stays.
            listOf(
              "thinkingContentTruncated",
              "thinkingOriginalLength",
              "thinkingTruncateMode"
            ).forEach { key ->
              existingCard[key]?.let { preservedCard[key] = it }
            }
            val preservedContent = LinkedHashMap<String, Any?>(incomingContent)
            preservedContent["cardData"] = preservedCard
            val preservedPayload = mergedPayload.toMutableMap()
            preservedPayload["content"] = preservedContent
            preservedPayload
          } else {
            mergedPayload
          }
        } else {
          mergedPayload
        }
      } else {
        payload
      }

    // With no stored entry, id is 0 and createdAt is the caller's value, while updatedAt is always
    // the current clock rather than any passed time.
    AgentConversationHistoryRepository.upsertEntry(
      AgentConversationEntry(
        id = existing?.id ?: 0L,
        conversationId = conversationId,
        conversationMode = resolvedMode,
        entryId = entryId,
        entryType = entryType,
        status = status,
        summary = summary.trim(),
        payloadJson = gson.toJson(effectivePayload),
        createdAt = existing?.createdAt ?: createdAt,
        updatedAt = System.currentTimeMillis()
      )
    )
    refreshConversationMetadata(conversationId)
  }
}
