package cn.com.cyvera.bot.plugin.official

import android.content.Context
import java.io.File
import java.io.FileOutputStream

// Moved from io/ktor/server/engine/ShutdownHookLambda.kt (case 20); the OmniFlow runtime installer copies each packaged file with it.
internal fun copyAssetToFile(context: Context, assetName: String, file: File) {
    // use closes both streams even when the copy fails. FileOutputStream truncates an existing
    // file, so a failed copy can leave a partial file.
    context.assets.open(assetName).use { inputStream -> FileOutputStream(file).use { out -> inputStream.copyTo(out) } }
}
