package cn.com.cyvera.bot.start

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the phone's own screens while a call waits on them. When the app starts one of its activities
 * (the personal-context access screen), this opens it under Robolectric and answers what it asks the
 * system for: the permission dialog (grant or deny), the document picker (the picked URI, or
 * cancel) and a settings page (back); once the activity finishes it is destroyed. A picker that the
 * host screen (MainActivity) opens is answered too.
 */
class SystemScreens(private val grant: Boolean, private val picked: Uri? = null, private val host: Activity? = null) {
    private val app: Application = RuntimeEnvironment.getApplication()

    fun step() {
        // A picker the host screen (MainActivity) opened itself, e.g. where to save a file.
        host?.let { answerPicker(shadowOf(it)) }
        val intent = shadowOf(app).peekNextStartedActivity() ?: return
        val component = intent.component?.takeIf { it.packageName == app.packageName } ?: return
        shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
        val activity = controller.get()
        val screen = shadowOf(activity)
        screen.lastRequestedPermission?.let { request ->
            val permissions = request.requestedPermissions
            if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        }
        answerPicker(screen)
        if (activity.isFinishing) controller.pause().stop().destroy()
    }

    /** Answers a document picker (open, open tree or create) with the picked URI, anything else with cancel. */
    private fun answerPicker(screen: org.robolectric.shadows.ShadowActivity) {
        screen.nextStartedActivityForResult?.let { started ->
            val picker = started.intent.action in setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_CREATE_DOCUMENT)
            if (picker && picked != null) {
                val data = Intent().setData(picked)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                screen.receiveResult(started.intent, Activity.RESULT_OK, data)
            } else {
                screen.receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            }
        }
    }

    companion object {
        /** Installs an app with a launcher activity and an icon in Robolectric's package manager. */
        fun installApp(packageName: String, label: String) {
            val app = RuntimeEnvironment.getApplication()
            val packages = shadowOf(app.packageManager)
            packages.installPackage(PackageInfo().also { info ->
                info.packageName = packageName
                info.applicationInfo = ApplicationInfo().also {
                    it.packageName = packageName
                    it.nonLocalizedLabel = label
                }
            })
            val launcher = ComponentName(packageName, "$packageName.MainActivity")
            packages.addActivityIfNotPresent(launcher)
            packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            packages.setApplicationIcon(packageName, BitmapDrawable(app.resources, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
        }
    }
}
