/*
 * Sends a delete flag fixed at construction as a Flutter method result, either as {"deleted":
 * flag} or as the bare Boolean.
 */
package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

internal class DeleteQuickLogCallback(
    private val result: MethodResultWrapper,
    private val deleted: Boolean
) {
    fun sendDeletedMap() {
        result.success(
            mapOf("deleted" to deleted)
        )
    }

    fun sendDeleted() {
        result.success(deleted)
    }
}
