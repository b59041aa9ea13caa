/*
 * Turns an installed package's icon into a PNG file in the app icon directory and returns the
 * file's absolute path, or an empty string if any step throws.
 */
package cn.com.cyvera.baselib.util

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import cn.com.cyvera.baselib.Constants
import java.io.File
import java.io.FileOutputStream

object APPPackageUtil {
    @JvmStatic
    fun getAppIconFilePath(context: Context, packageName: String): String {
        try {
            val appIcon = context.packageManager.getApplicationIcon(packageName)
            val bitmap = appIcon.toBitmap()
            // The name depends only on the package, so a later call for the same package
            // overwrites the earlier file.
            val fileName = "app_icon_${packageName}.png"
            val file = File(Constants.APP_ICON_DIR, fileName)
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos)
            }
            return file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
