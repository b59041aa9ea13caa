/*
 * Applies a conversation action (archive, unarchive, rename or delete) remotely through the acp
 * callback and locally through the injected archive, delete and rename callbacks. execute loads
 * the conversation map via get and treats the conversation as an agent one when its mode is one of
 * five values. The remote call is tried only when an agentId is present, then the local call runs,
 * and the action counts as done if either side succeeded. Deleting an agent conversation archives
 * it instead, adds its id to the hidden list in preferences under the shared lock, and clears its
 * references.
 */
package cn.com.cyvera.bot.agent

import java.util.Locale
import java.util.concurrent.CancellationException

class ConversationUiActions(
    val preferences: ChatConversationPreferences,
    val acp: suspend (String, Any?) -> Any?,
    val get: suspend (Long) -> Map<String, Any?>?,
    val archive: suspend (Long, Boolean) -> Unit,
    val delete: suspend (Long) -> Unit,
    val rename: suspend (Long, String?) -> Unit
) {
    // Runs the block and reports whether it completed; cancellation is rethrown.
    suspend fun attempt(block: suspend () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    suspend fun execute(
        action: String,
        conversationId: Long,
        topLevelMode: String?,
        requestedTitle: String?
    ): Boolean {
        require(conversationId != 0L)
        val map = get(conversationId) ?: return false
        // The map's mode takes priority over topLevelMode, which is used only when the map has no
        // mode; for example, a stored " Codex " becomes "codex".
        val mode = map["mode"]?.toString()?.trim()?.lowercase(Locale.ROOT)
            ?: topLevelMode
        val isAgent = mode in setOf("agent", "normal", "codex", "acp", "coding")
        val agentId = map["agentId"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val params = mapOf("conversationId" to conversationId, "agentId" to agentId)
        // The remote side needs both an agent mode and a non-blank agentId, otherwise it counts as
        // failed. An unknown action also yields false here before the local branch throws.
        val remoteSucceeded = if (isAgent && agentId != null) {
            when (action) {
                "archive", "delete" -> attempt { acp("session/archive", params) }
                "unarchive" -> attempt { acp("session/unarchive", params) }
                "rename" -> attempt { acp("session/set_name", params + ("name" to requestedTitle)) }
                else -> false
            }
        } else {
            false
        }
        val localSucceeded = when (action) {
            "archive" -> attempt { archive(conversationId, true) }
            "unarchive" -> attempt { archive(conversationId, false) }
            "rename" -> attempt { rename(conversationId, requestedTitle) }
            "delete" -> {
                if (isAgent) {
                    // Agent conversations are archived and hidden locally instead of deleted.
                    attempt {
                        // The archive call is skipped when the map already reports the
                        // conversation archived, so the attempt still succeeds.
                        if (map["isArchived"] != true) archive(conversationId, true)
                    }
                } else {
                    attempt { delete(conversationId) }
                }
            }
            else -> throw IllegalArgumentException("Unknown conversation action: $action")
        }
        // Success on either side is enough. When both fail, preferences are left untouched.
        if (!localSucceeded && !remoteSucceeded) return false
        if (action == "delete" && isAgent) {
            // Holding the shared lock makes reading hiddenIds and writing the new list one step,
            // so concurrent writers under the same lock cannot drop an id.
            synchronized(ChatConversationPreferences.lock) {
                val write = preferences.write
                // The ids are sorted as strings, so the order is lexicographic: 10 sorts before 9.
                val ids = (preferences.hiddenIds() + conversationId)
                    .map(Long::toString)
                write(
                    mapOf(
                        "hidden_agent_conversation_ids" to
                            "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" +
                            ChatConversationPreferences.gson.toJson(ids.sorted())
                    )
                )
            }
        }
        if (action == "delete" || (action == "archive" && isAgent)) {
            // Non-agent conversations pass their own mode, which can be null when neither the map
            // nor topLevelMode supplied one.
            preferences.clearReferences(conversationId, if (isAgent) "agent" else mode)
        }
        return true
    }
}
