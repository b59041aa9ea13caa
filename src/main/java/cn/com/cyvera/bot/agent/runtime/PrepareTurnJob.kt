package cn.com.cyvera.bot.agent.runtime

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import cn.com.cyvera.baselib.database.AppIcons
import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.util.APPPackageUtil
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.manager.AssistsCoreManager
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.core.graphics.drawable.toBitmap

internal object PrepareTurnJob {

    /**
     * Collects launchable installed applications, caches missing icons in the database
     * and returns the list to the Flutter side.
     */
    suspend fun loadInstalledApps(
        manager: AssistsCoreManager,
        wrapper: MethodResultWrapper,
    ) {
        try {
            val pm: PackageManager = manager.context.packageManager
            val apps = pm.getInstalledApplications(0)
                .filter {
                    // Only packages with a launcher intent are listed, which leaves out most
                    // system services.
                    val hasLaunchIntent = pm.getLaunchIntentForPackage(it.packageName) != null
                    hasLaunchIntent
                }
                .sortedBy { pm.getApplicationLabel(it).toString() }
            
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
                    "app_icon" to iconPath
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
