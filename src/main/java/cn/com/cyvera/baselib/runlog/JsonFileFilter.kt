/*
 * Accepts regular files whose extension is exactly lowercase json.
 */
package cn.com.cyvera.baselib.runlog

import java.io.File
import java.io.FileFilter

internal class JsonFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.extension == "json"
}
