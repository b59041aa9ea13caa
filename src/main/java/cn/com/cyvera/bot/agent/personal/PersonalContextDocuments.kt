package cn.com.cyvera.bot.agent.personal

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The documents and folders the user picked for the personal context: each keeps a persisted read
 * grant, and its URI is listed under "roots" in the personal_context_documents preferences.
 */
class PersonalContextDocuments(context: Context) {
    val context: Context = context.applicationContext

    private val prefs get() = context.getSharedPreferences("personal_context_documents", Context.MODE_PRIVATE)

    /** The remembered URIs whose read grant is still held, in order. */
    fun grants(): List<String> {
        val held = context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri.toString() }
            .toSet()
        return prefs.getStringSet("roots", emptySet()).orEmpty().filter { it in held }.sorted()
    }

    /** Keeps the picker's read grant on uri across restarts and lists it; flags are the result's. */
    fun remember(uri: Uri, flags: Int) {
        context.contentResolver.takePersistableUriPermission(uri, flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val roots = prefs.getStringSet("roots", emptySet()).orEmpty() + uri.toString()
        prefs.edit().putStringSet("roots", roots).apply()
    }
}
