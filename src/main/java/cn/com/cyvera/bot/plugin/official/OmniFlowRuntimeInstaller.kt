package cn.com.cyvera.bot.plugin.official

import android.content.Context
import cn.com.cyvera.bot.plugin.runtime.RuntimeSkillSpec
import java.io.File

/**
 * Installs a runtime bundle packaged in the app's assets (RuntimeSkillSpec.packagedAssetPath) into
 * runtime_bundles/<id>, and keeps whether it is enabled (an .enabled marker in it).
 */
class OmniFlowRuntimeInstaller(private val context: Context, val spec: RuntimeSkillSpec) {
    val directory: File get() = File(context.filesDir, "runtime_bundles/${spec.id}")

    val enabled: Boolean get() = File(directory, ENABLED_MARKER).isFile

    /** Copies the packaged files when the bundle is not installed yet, or always when update. */
    fun resolvePackaged(update: Boolean): File {
        val target = directory
        if (update || !File(target, INSTALLED_MARKER).isFile) {
            val enabledBefore = enabled
            target.deleteRecursively()
            copyAssets(spec.packagedAssetPath, target)
            File(target, INSTALLED_MARKER).writeText(spec.packagedAssetPath)
            setEnabled(enabledBefore)
        }
        return target
    }

    fun setEnabled(enabled: Boolean) {
        val marker = File(directory, ENABLED_MARKER)
        if (enabled) marker.apply { parentFile?.mkdirs() }.writeText("1") else marker.delete()
    }

    fun reclaim() {
        directory.deleteRecursively()
    }

    private fun copyAssets(path: String, target: File) {
        val children = context.assets.list(path).orEmpty()
        check(children.isNotEmpty()) { "Packaged runtime is missing: $path" }
        target.mkdirs()
        for (name in children) {
            val child = "$path/$name"
            if (context.assets.list(child).orEmpty().isNotEmpty()) {
                copyAssets(child, File(target, name))
            } else {
                // A name may hold a subfolder (asset managers that list nested files).
                val file = File(target, name).apply { parentFile?.mkdirs() }
                copyAssetToFile(context, child, file)
            }
        }
    }

    private companion object {
        const val INSTALLED_MARKER = ".installed"
        const val ENABLED_MARKER = ".enabled"
    }
}
