/*
 * Sends a deletion outcome back through the method result as a map, or writes it into a
 * preferences key. The two reply methods differ only in whether skillId goes under "id" or
 * "taskId".
 */
package cn.com.cyvera.bot.manager

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

internal class AgentSkillDeleteCoroutine(
    private val result: MethodResultWrapper,
    private val skillId: String,
    private val deleted: Boolean
) {
    fun replyWithId() {
        result.success(
            mapOf(
                "deleted" to deleted,
                "id" to skillId
            )
        )
    }

    fun replyWithTaskId() {
        result.success(
            mapOf(
                "taskId" to skillId,
                "deleted" to deleted
            )
        )
    }

    /**
     * Writes the flag as given, so false replaces a stored true.
     */
    fun applyDeleted(preferences: MutablePreferences, key: Preferences.Key<Boolean>) {
        preferences[key] = deleted
    }
}
