/*
 * Connects Flutter method-channel calls to personal context access on Android. handle accepts only
 * the four names in METHODS and answers each one from a coroutine on the main thread. Reads and
 * deletes run on Dispatchers.IO. requestPersonalAccess starts PersonalContextAccessActivity with a
 * completion receiver and suspends until that activity finishes. The caller then reads the
 * capability's fresh state. Exceptions become channel errors instead of escaping the coroutine.
 */
package cn.com.cyvera.bot.agent.personal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.database.sqlite.transaction
import cn.com.cyvera.bot.activity.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Opens PersonalContextAccessActivity for one capability (directory: a folder rather than files for
 * documents) and waits until it finishes; true once it has.
 */
suspend fun requestPersonalAccess(context: Context, capability: String, directory: Boolean): Boolean =
    withContext(Dispatchers.Main) {
        // The continuation is handed to the completion receiver along with a main-looper Handler,
        // and the activity signals that receiver from onDestroy when finishing.
        suspendCancellableCoroutine { continuation ->
            val intent = Intent(context, PersonalContextAccessActivity::class.java)
                .putExtra("capability", capability)
                .putExtra("directory", directory)
                .putExtra(
                    "completionReceiver",
                    `PersonalContextCapabilityModuleKt$requestPersonalAccess$2$1$1$receiver$1`(continuation, Handler(Looper.getMainLooper())),
                )
            // Starting an activity from a non-Activity context needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

class PersonalContextPermissionActions(private val activity: MainActivity) {
    private val context: Context = activity.applicationContext
    /**
     * The SupervisorJob keeps one failed call from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun handle(method: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // False lets the caller try other handlers. True means this class will answer the result
        // asynchronously.
        if (method !in METHODS) return false
        scope.launch {
            try {
                result.success(when (method) {
                    "getPersonalContextCapabilities" -> withContext(Dispatchers.IO) {
                        PersonalContextAccess(context).all().map { it.payload() }
                    }
                    "requestPersonalContextAccess" -> {
                        // Replies with the capability's state once the access screen has closed.
                        val id = call.argument<String>("capability").orEmpty()
                        // Passing the activity rather than the application context means the
                        // access screen opens in the current task.
                        requestPersonalAccess(activity, id, call.argument<Boolean>("directory") == true)
                        withContext(Dispatchers.IO) { PersonalContextAccess(context).snapshot(id).payload() }
                    }
                    "clearPersonalNotificationHistory" -> {
                        withContext(Dispatchers.IO) {
                            val db = PersonalNotificationHistory.get(context)
                            val now = System.currentTimeMillis()
                            // The helper's monitor is held for the whole transaction, so the
                            // delete and the timestamp write happen together for code that locks
                            // the same object.
                            synchronized(db) {
                                db.writableDatabase.transaction {
                                    delete("notifications", null, null)
                                    // Row id 1 is replaced each time, so it always holds the
                                    // latest clear time.
                                    execSQL("INSERT OR REPLACE INTO history_settings(id,cleared_before) VALUES(1,?)", arrayOf(now))
                                }
                            }
                        }
                        null
                    }
                    "revokePersonalDocumentAccess" -> {
                        withContext(Dispatchers.IO) {
                            val documents = PersonalContextDocuments(context)
                            documents.context.let { target ->
                                documents.grants().forEach { target.contentResolver.releasePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                                target.getSharedPreferences("personal_context_documents", Context.MODE_PRIVATE)
                                    .edit().remove("roots").apply()
                            }
                        }
                        null
                    }
                    else -> null
                })
            } catch (e: SecurityException) {
                result.error("personal_context_access_denied", e.message, null)
            } catch (e: Exception) {
                result.error("personal_context_query_failed", e.message, null)
            } catch (e: Throwable) {
                result.error("personal_context_query_failed", e.message, null)
            }
        }
        return true
    }

    companion object {
        @JvmField
        val METHODS = setOf(
            "getPersonalContextCapabilities", "requestPersonalContextAccess",
            "clearPersonalNotificationHistory", "revokePersonalDocumentAccess"
        )
    }
}
