/*
 * Shows a short notice about personal context, then sends the user to the screen that grants one
 * capability, read from the "capability" extra. That screen is the system document picker, a
 * settings page or the runtime permission dialog. Each launcher's callback finishes the activity.
 * onDestroy then signals the caller's "completionReceiver", so whoever started the activity learns
 * that the flow has ended. Picked document URIs are handed to PersonalContextDocuments before
 * finishing. An unknown capability, a recreated instance and the "environment" id each end without
 * launching anything from onCreate.
 */
package cn.com.cyvera.bot.agent.personal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.provider.Settings
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.R

class PersonalContextAccessActivity : ComponentActivity() {
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { finish() }
    private val settings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { finish() }
    private val documents = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A single pick arrives in data and a multiple pick in clipData; distinct drops a URI
            // that shows up in both.
            val uris = buildList<Uri> {
                data?.data?.let(::add)
                data?.clipData?.let { clip -> repeat(clip.itemCount) { add(clip.getItemAt(it).uri) } }
            }.distinct()
            uris.forEach { uri ->
                try {
                    PersonalContextDocuments(this)
                        .remember(uri, data?.flags ?: 0)
                } catch (_: SecurityException) {
                }
            }
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_OmnibotApp_Permission)
        // After recreation the earlier launch is still pending and its result goes to the
        // registered callback, so launching again here would open a second screen.
        if (savedInstanceState != null) return
        val id = intent.getStringExtra("capability").orEmpty()
        if (id !in PersonalContextAccess.IDS) {
            finish()
            return
        }
        val english = AppLocaleManager.isEnglish(this)
        val message = TextView(this).apply {
            text = if (english) {
                "Personal context: information you allow AI to query may be sent to your configured model. Access is optional and can be revoked in Settings."
            } else {
                "个人上下文：允许 AI 查询的信息可能会提供给您配置的模型。授权为可选项，可随时在系统设置中撤销。"
            }
            // These values are raw pixels, not dp.
            setPadding(32, 64, 32, 32)
        }
        setContentView(message)
        try {
            // "environment" finishes at once, and onDestroy still reports completion to the
            // caller.
            when (id) {
                "environment" -> finish()
                "documents" -> documents.launch(
                    if (intent.getBooleanExtra("directory", false)) {
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        )
                    } else {
                        Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            .addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            )
                    }
                )
                "notifications" ->
                    settings.launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                "app_usage" -> settings.launch(
                    Intent(
                        Settings.ACTION_USAGE_ACCESS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
                else -> requestRuntimeAccess(id)
            }
        } catch (_: ActivityNotFoundException) {
            settings.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    fun requestRuntimeAccess(id: String) {
        val access = PersonalContextAccess(this)
        // Background location is only asked for once plain location is granted; otherwise the flow
        // ends with no request.
        if (id == "background_location" && !access.snapshot("location").granted) {
            finish()
            return
        }
        val permissions = PersonalContextAccess.permissions(id)
        val prefs = getSharedPreferences("personal_context_permissions", MODE_PRIVATE)
        // Only permissions not yet granted count toward the denial check and the decision to show
        // the dialog.
        val missing = permissions.filterNot(access::granted)
        // Asked before and no rationale shown any more: the system dialog will not appear again.
        val wasDenied = missing.any { prefs.getBoolean(it, false) && !shouldShowRequestPermissionRationale(it) }
        // The || binds loosest. The dialog is used when the capability is not restricted, is not
        // background_location on API 30 or later, has missing permissions and none were
        // permanently denied. A media_visual capability in "partial" status always gets the
        // dialog. Every other case opens app details.
        val requestable = access.snapshot(id).status != "restricted" &&
            !(id == "background_location" && Build.VERSION.SDK_INT >= 30) &&
            missing.isNotEmpty() &&
            !wasDenied ||
            id == "media_visual" && access.snapshot(id).status == "partial"
        if (requestable) {
            // Each permission is marked as asked before the request, which lets the rationale
            // check above detect a permanent denial later.
            prefs.edit { permissions.forEach { putBoolean(it, true) } }
            requestPermissions.launch(permissions.toTypedArray())
        } else {
            settings.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    override fun onDestroy() {
        // A finish also triggers this, but destruction for a configuration change does not, so the
        // receiver gets result code 0 only once the flow has truly ended.
        if (isFinishing) {
            intent.getParcelableExtra<ResultReceiver>("completionReceiver")?.send(0, null)
        }
        super.onDestroy()
    }
}
