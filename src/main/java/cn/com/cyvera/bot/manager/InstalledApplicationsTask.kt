package cn.com.cyvera.bot.manager

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import androidx.core.graphics.drawable.toBitmap
import cn.com.cyvera.baselib.database.AppIcons
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.util.APPPackageUtil
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "[AssistsCoreManager]"

/**
 * The main channel's installed-apps methods: the launchable apps by label, with or without their
 * icons. Each method answers the wrapper once, on the main thread.
 */
internal class InstalledApplicationsTask(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper
) {
    suspend fun getInstalledApplications() {
        try {
            val pm = manager.context.packageManager
            // Only packages with a launcher intent are kept, sorted by their display label.
            // Example: with three installed packages of which one has no launch intent, two maps
            // are returned, each holding package_name and app_name.
            val apps = pm.getInstalledApplications(0)
                .filter { app -> pm.getLaunchIntentForPackage(app.packageName) != null }
                .sortedWith(InstalledApplicationsComparator(pm))
                .map { app ->
                    mapOf(
                        "package_name" to app.packageName,
                        "app_name" to pm.getApplicationLabel(app).toString()
                    )
                }
            OmniLog.v(TAG, "getInstalledApplications size=${apps.size}")
            withContext(Dispatchers.Main) {
                wrapper.success(apps)
            }
        } catch (error: Exception) {
            OmniLog.e(TAG, "获取已安装应用失败: ${error.message}")
            withContext(Dispatchers.Main) {
                // The fixed text is the fallback when the exception carries no message.
                wrapper.error("INSTALLED_APPS_ERROR", error.message ?: "获取已安装应用失败", null)
            }
        }
    }

    /**
     * Collects launchable installed applications, caches missing icons in the database
     * and returns the list to the Flutter side.
     */
    suspend fun loadInstalledApps() {
        try {
            val pm: PackageManager = manager.context.packageManager
            val apps = pm.getInstalledApplications(0)
                .filter {
                    // Only packages with a launcher intent are listed, which leaves out most
                    // system services.
                    val hasLaunchIntent = pm.getLaunchIntentForPackage(it.packageName) != null
                    hasLaunchIntent
                }
                .sortedWith(InstalledApplicationsComparator(pm))
            
            val result = apps.map { applicationInfo ->
                val packageName = applicationInfo.packageName
                val appName = pm.getApplicationLabel(applicationInfo).toString()
                var iconPath = ""
                // A missing database throws here, which aborts the whole list and reports an error
                // to Flutter.
                val database = DatabaseHelper.database ?: throw IllegalStateException("Database not initialized")
                val iconCache: AppIcons? = database.appIconsDao().getAppIconByPackageName(packageName)
                // An icon is extracted and stored only when no cached row exists and the label is
                // non-empty.
                if (iconCache == null && appName.isNotEmpty()){
                    val iconBase64: String = try {
                        val icon = manager.context.packageManager.getApplicationIcon(packageName)
                        val bitmap = icon.toBitmap()
                        val stream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                    iconPath = APPPackageUtil.getAppIconFilePath(manager.context,packageName)
                    if (iconBase64.isNotEmpty()){
                        DatabaseHelper.insertAppIcon(
                            appName, packageName,
                            iconBase64, iconPath
                        )
                    }
                }
                mapOf(
                    "package_name" to packageName,
                    "app_name" to appName,
                    // A cached icon keeps the path it was saved under.
                    "app_icon" to (iconCache?.iconPath ?: iconPath)
                )
            }
            
            OmniLog.v("[AssistsCoreManager]", "getInstalledApplications size=${result.size}")
            // MethodResultWrapper replies are sent on the main thread.
            withContext(Dispatchers.Main) {
                wrapper.success(result)
            }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "获取已安装应用失败: ${e.message}")
            withContext(Dispatchers.Main) {
                wrapper.error("ERROR", e.message, null)
            }
        }
    }
}
