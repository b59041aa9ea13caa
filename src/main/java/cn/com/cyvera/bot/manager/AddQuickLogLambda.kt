/*
 * Answers a quick-log request through the result wrapper with a map whose single "item" key holds
 * the record's map; classId decides whether a missing record is checked for.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.quicklog.QuickLogRecord
import com.mr.flutter.plugin.filepicker.MethodResultWrapper

class AddQuickLogLambda(
    private val item: QuickLogRecord?,
    private val result: MethodResultWrapper,
    private val classId: Int
) {
    operator fun invoke() {
        when (classId) {
            0 -> result.success(
                mapOf(
                    "item" to item!!.toMap()
                )
            )

            else -> if (item == null) {
                // Only a nonzero classId reaches this check, and a null record ends in an error
                // reply instead of a success.
                result.error(null, "UPDATE_QUICK_LOG_NOT_FOUND", "quick log not found")
            } else {
                result.success(
                    mapOf(
                        "item" to item.toMap()
                    )
                )
            }
        }
    }
}
