package cn.com.cyvera.bot.agent

import android.content.Context
import com.google.gson.Gson

/**
 * The chat screen's conversation settings, kept with Flutter's settings (FlutterSharedPreferences,
 * keys "flutter.<name>", lists as the plugin's list prefix plus JSON): the conversation last
 * selected (last_chat_conversation, {conversationId, mode}) and the agent conversations deleted
 * from the list (hidden_agent_conversation_ids).
 */
class ChatConversationPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Writes each value under its Flutter key. */
    val write: (Map<String, String>) -> Unit = { values ->
        val editor = preferences.edit()
        values.forEach { (key, value) -> editor.putString("flutter.$key", value) }
        editor.apply()
    }

    fun hiddenIds(): Set<Long> {
        val raw = preferences.getString("flutter.hidden_agent_conversation_ids", null)?.removePrefix(LIST_PREFIX)
            ?: return emptySet()
        return runCatching { gson.fromJson(raw, Array<String>::class.java).mapNotNull { it.toLongOrNull() }.toSet() }
            .getOrDefault(emptySet())
    }

    /** The conversation last selected: {conversationId, mode}, or null. */
    fun lastTarget(): Map<String, Any?>? {
        val raw = preferences.getString("flutter.$LAST_TARGET", null) ?: return null
        val target = AgentConversationHistorySupport.readMap(raw)
        val conversationId = (target["conversationId"] as? Number)?.toLong() ?: return null
        return mapOf("conversationId" to conversationId, "mode" to target["mode"]?.toString())
    }

    /** Forgets the last selection when it is this conversation (in this mode, when one is given). */
    fun clearReferences(conversationId: Long, mode: String?) {
        synchronized(lock) {
            val target = lastTarget() ?: return
            if (target["conversationId"] == conversationId && (mode == null || target["mode"] == mode)) {
                preferences.edit().remove("flutter.$LAST_TARGET").apply()
            }
        }
    }

    /**
     * The conversationSelection operations: "get" gives the last selection, "set" stores
     * args.conversationId and args.mode, "clear" forgets it.
     */
    fun handle(operation: String, args: Map<String, Any?>): Any? = synchronized(lock) {
        when (operation) {
            "get" -> lastTarget()
            "set" -> {
                val conversationId = requireNotNull((args["conversationId"] as? Number)?.toLong()) { "conversationId is required" }
                write(mapOf(LAST_TARGET to gson.toJson(mapOf("conversationId" to conversationId, "mode" to args["mode"]?.toString()))))
                true
            }
            "clear" -> {
                preferences.edit().remove("flutter.$LAST_TARGET").apply()
                true
            }
            else -> throw IllegalArgumentException("Unknown conversation selection operation: $operation")
        }
    }

    companion object {
        /** Guards read-modify-write of these settings. */
        val lock = Any()
        val gson = Gson()
        private const val LAST_TARGET = "last_chat_conversation"
        private const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!"
    }
}
