/*
 * Runs one of many small jobs chosen by classId, each driven by the single captured long: a
 * numeric threshold test on map entries, Compose drawing and semantics for a selection handle and
 * a stop indicator, resuming a frame awaiter, single-statement SQL reads, deletes and updates on a
 * SQLiteConnection, a copy of a notification state, and a log line for a failed Result. The caller
 * builds one instance with its long and id, then passes one p1 whose runtime type must match that
 * id, or the cast at the top of the branch throws ClassCastException. Every SQL branch works the
 * same way: it prepares a statement, binds argument as parameter 1, steps through the rows, maps
 * the columns into an entity, and closes the statement in finally. No branch keeps state between
 * calls, so an instance can be invoked repeatedly and each call stands alone.
 */
package cn.com.cyvera.bot.mcp

import android.util.Log
import androidx.camera.core.`CameraSelector$$ExternalSyntheticOutline0`
import androidx.compose.foundation.gestures.`UpdatableAnimationState$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.selection.SelectionHandleAnchor
import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.foundation.text.selection.SelectionHandleInfoKey
import androidx.compose.material3.`drawStopIndicator_EgI2THU$drawIndicator`
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.MenuHostHelper
import androidx.room.util.SQLiteConnectionUtil
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkTypeConverters
import androidx.work.impl.utils.NetworkRequestCompat

import cn.com.cyvera.baselib.database.AgentConversationEntryHeader
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.Conversation
import cn.com.cyvera.baselib.database.Message
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.bot.agent.runtime.NaNotificationState

import com.google.android.gms.internal.mlkit_common.zzks
import com.google.android.gms.internal.mlkit_common.zzrh

import java.time.Instant

// Shared lambda: classId selects the behaviour, argument is the captured long value.
class McpServerManagerLambda1(val argument: Long, val classId: Int) : Function1<Any?, Any?> {
    /**
     * The return type is Any? because the branches return different things: Boolean, Unit, the
     * value onDrawWithContent returns, a mutable list, a nullable entity, a nullable String or
     * Int, a changed-row count, or a copied state. Callers must cast the result to the type their
     * classId produces.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        // Predicate on a map entry that keeps values at or below argument. With argument = 100, a
        // value of 100 gives true and 101 gives false. An Int value of 5 is widened to 5L before
        // the comparison.
        0 -> {
            // A null value or a value that is not a Number fails the cast and throws instead of
            // returning false.
            val entry = p1 as Map.Entry<*, *>
            (entry.value as Number).toLong() <= argument
        }
        // Builds the cached drawing for a cursor handle; argument supplies the colour value for
        // the filter.
        1 -> {
            // CacheDrawScope reruns this block only when its size or the state it reads changes,
            // so the bitmap and filter made here are reused across frames rather than rebuilt on
            // each draw.
            val scope = p1 as CacheDrawScope
            // The packed size keeps the width's float bits in the upper 32 bits, so shifting right
            // by 32 and reading the bits as a Float gives the width. Halving it gives the
            // horizontal centre, for example 24f for a 48px-wide area.
            val handleAnchorPx =
                Float.fromBits((scope.cacheParams.getSize_NH_jbRc() shr 32).toInt()) / 2f
            // The image comes from zzks.createHandleImage, called with the scope and the
            // half-width computed above. It is made once per cache pass and captured by the draw
            // lambda below.
            val imageBitmap: AndroidImageBitmap = zzks.createHandleImage(scope, handleAnchorPx)
            // argument is passed as the colour of the filter. The blend mode is the fixed second
            // parameter and does not depend on the input.
            val colorFilter = BlendModeColorFilter(argument, 5)
            // Registers the per-frame draw lambda together with the anchor, image and filter it
            // captures. The value returned here becomes the result of this branch.
            scope.onDrawWithContent(
                `UpdatableAnimationState$$ExternalSyntheticLambda0`(
                    handleAnchorPx,
                    imageBitmap,
                    colorFilter,
                ),
            )
        }
        // Publishes selection-handle information on the semantics node, passing argument as the
        // packed second field of SelectionHandleInfo.
        2 -> {
            // p1 must be the semantics receiver for the node, or the cast throws.
            val semantics = p1 as SemanticsPropertyReceiver
            // The handle is reported as a Cursor anchored in the Middle, and the final flag is
            // always true in this branch.
            semantics.set(
                SelectionHandleInfoKey,
                SelectionHandleInfo(
                    Handle.Cursor,
                    argument,
                    SelectionHandleAnchor.Middle,
                    true,
                ),
            )
            // Semantics blocks return Unit, so nothing else is reported back to the caller.
            Unit
        }
        // Draws a stop indicator in the colour given by argument. The indicator's size and corner
        // radius are clamped to fit the available height.
        3 -> {
            // p1 must be a DrawScope, because the size, density conversion and layout direction
            // below all come from it.
            val scope = p1 as DrawScope
            // 4f and 6f are converted as Dp values by toPx_0680j_4, so the pixel sizes grow with
            // screen density.
            val width = 4f
            val height = 6f
            // The indicator size is the smaller of 4dp in pixels and the height, which is read
            // from the low 32 bits of the packed size. At density 2 with a height of 20px, this
            // gives min(8, 20) = 8.
            var density = Math.min(
                scope.toPx_0680j_4(width),
                Float.fromBits(
                    (scope.getSize_NH_jbRc() and 0xFFFFFFFFL).toInt(),
                ),
            )
            // Starts at 6dp in pixels, which is 12px at density 2, before the clamp below.
            var cornerRadiusDimension = scope.toPx_0680j_4(height)
            // Half of the height that remains after the indicator: (20 − 8) / 2 = 6 in the running
            // example.
            val density2 = (
                Float.fromBits(
                    (scope.getSize_NH_jbRc() and 0xFFFFFFFFL).toInt(),
                ) - density
                ) / 2f
            // Keeps the smaller of the two values, so 12 is reduced to 6 here. Because the test is
            // negated, a NaN in density2 also replaces the radius, since every comparison with NaN
            // is false.
            if (!(density2 > cornerRadiusDimension)) {
                cornerRadiusDimension = density2
            }
            // In right-to-left layouts the same drawing is flipped horizontally, so the indicator
            // appears on the mirrored side without a separate geometry path.
            if (scope.layoutDirection == LayoutDirection.Rtl) {
                // Mirror horizontally around the center for right-to-left layouts
                val center = scope.getCenter_F1C5BW0()
                // The size is read before the transform so that the finally step below works with
                // the value from before the flip.
                val drawContext: MenuHostHelper = scope.drawContext
                val size = drawContext.getSize_NH_jbRc()
                val canvas = drawContext.canvas
                // The mirror scale is applied through this object of the draw context, cast to
                // DrawResult.
                val drawResult = drawContext.mOnInvalidateMenuCallback
                // save() comes before the scale so the flip applies only to the indicator drawn
                // inside the try block.
                canvas.save()
                try {
                    (drawResult as DrawResult).scale_0AR0LA0(
                        -1f,
                        1f,
                        center,
                    )
                    // Uses the same size and radius as the left-to-right path; only the canvas
                    // transform differs.
                    `drawStopIndicator_EgI2THU$drawIndicator`(scope, argument, density, cornerRadiusDimension)
                } finally {
                    // Runs whether or not the drawing throws, with the draw context and the size
                    // saved earlier. Keep it in finally so an exception while drawing still
                    // reaches this step.
                    `CameraSelector$$ExternalSyntheticOutline0`.m(
                        drawContext,
                        size,
                    )
                }
            } else {
                // Left-to-right layouts draw directly, with no save or transform.
                `drawStopIndicator_EgI2THU$drawIndicator`(scope, argument, density, cornerRadiusDimension)
            }
            Unit
        }
        // Delivers one frame to a waiter of the broadcast frame clock, passing argument to the
        // waiter's callback.
        4 -> {
            val frameAwaiter = p1 as BroadcastFrameClock.FrameAwaiter
            // A waiter is resumed only when it has both a frame callback and a continuation. If
            // either is null, this branch does nothing and the waiter is not resumed.
            frameAwaiter.onFrame?.let { onFrame ->
                frameAwaiter.continuation?.let {
                    // runCatching turns the callback's return value or its exception into a
                    // Result. The suspended caller is then resumed with either one, and the
                    // exception never propagates out of this invoke.
                    runCatching { onFrame.invoke(argument) }.let(it::resumeWith)
                }
            }
            Unit
        }
        // Lists work specs whose last enqueue time is at or after argument and whose state code is
        // one of the three listed, newest first.
        5 -> {
            // The safe cast followed by a hard cast means a null or non-connection p1 throws
            // ClassCastException rather than giving null.
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // argument is a lower bound on last_enqueue_time, and the bound is inclusive. Rows
            // with equal times come back in whatever order SQLite produces.
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM workspec WHERE last_enqueue_time >= ? AND state IN (2, 3, 5) ORDER BY last_enqueue_time DESC")
            try {
                val _argIndex: Int = 1
                // SQLite parameters are numbered from 1, so the single placeholder is index 1.
                _stmt.bindLong(_argIndex, argument)
                // SELECT * does not fix the column order, so each column's index is looked up by
                // name through zzrh once, before the row loop, and then reused for every row.
                val _columnIndexOfId: Int = zzrh.getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfState: Int = zzrh.getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfWorkerClassName: Int = zzrh.getColumnIndexOrThrow(_stmt, "worker_class_name")
                val _columnIndexOfInputMergerClassName: Int = zzrh.getColumnIndexOrThrow(_stmt, "input_merger_class_name")
                val _columnIndexOfInput: Int = zzrh.getColumnIndexOrThrow(_stmt, "input")
                val _columnIndexOfOutput: Int = zzrh.getColumnIndexOrThrow(_stmt, "output")
                val _columnIndexOfInitialDelay: Int = zzrh.getColumnIndexOrThrow(_stmt, "initial_delay")
                val _columnIndexOfIntervalDuration: Int = zzrh.getColumnIndexOrThrow(_stmt, "interval_duration")
                val _columnIndexOfFlexDuration: Int = zzrh.getColumnIndexOrThrow(_stmt, "flex_duration")
                val _columnIndexOfRunAttemptCount: Int = zzrh.getColumnIndexOrThrow(_stmt, "run_attempt_count")
                val _columnIndexOfBackoffPolicy: Int = zzrh.getColumnIndexOrThrow(_stmt, "backoff_policy")
                val _columnIndexOfBackoffDelayDuration: Int = zzrh.getColumnIndexOrThrow(_stmt, "backoff_delay_duration")
                val _columnIndexOfLastEnqueueTime: Int = zzrh.getColumnIndexOrThrow(_stmt, "last_enqueue_time")
                val _columnIndexOfMinimumRetentionDuration: Int = zzrh.getColumnIndexOrThrow(_stmt, "minimum_retention_duration")
                val _columnIndexOfScheduleRequestedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "schedule_requested_at")
                val _columnIndexOfRunInForeground: Int = zzrh.getColumnIndexOrThrow(_stmt, "run_in_foreground")
                val _columnIndexOfOutOfQuotaPolicy: Int = zzrh.getColumnIndexOrThrow(_stmt, "out_of_quota_policy")
                val _columnIndexOfPeriodCount: Int = zzrh.getColumnIndexOrThrow(_stmt, "period_count")
                val _columnIndexOfGeneration: Int = zzrh.getColumnIndexOrThrow(_stmt, "generation")
                val _columnIndexOfNextScheduleTimeOverride: Int = zzrh.getColumnIndexOrThrow(_stmt, "next_schedule_time_override")
                val _columnIndexOfNextScheduleTimeOverrideGeneration: Int = zzrh.getColumnIndexOrThrow(_stmt, "next_schedule_time_override_generation")
                val _columnIndexOfStopReason: Int = zzrh.getColumnIndexOrThrow(_stmt, "stop_reason")
                val _columnIndexOfTraceTag: Int = zzrh.getColumnIndexOrThrow(_stmt, "trace_tag")
                val _columnIndexOfBackoffOnSystemInterruptions: Int = zzrh.getColumnIndexOrThrow(_stmt, "backoff_on_system_interruptions")
                val _columnIndexOfRequiredNetworkType: Int = zzrh.getColumnIndexOrThrow(_stmt, "required_network_type")
                val _columnIndexOfRequiredNetworkRequest: Int = zzrh.getColumnIndexOrThrow(_stmt, "required_network_request")
                val _columnIndexOfRequiresCharging: Int = zzrh.getColumnIndexOrThrow(_stmt, "requires_charging")
                val _columnIndexOfRequiresDeviceIdle: Int = zzrh.getColumnIndexOrThrow(_stmt, "requires_device_idle")
                val _columnIndexOfRequiresBatteryNotLow: Int = zzrh.getColumnIndexOrThrow(_stmt, "requires_battery_not_low")
                val _columnIndexOfRequiresStorageNotLow: Int = zzrh.getColumnIndexOrThrow(_stmt, "requires_storage_not_low")
                val _columnIndexOfTriggerContentUpdateDelay: Int = zzrh.getColumnIndexOrThrow(_stmt, "trigger_content_update_delay")
                val _columnIndexOfTriggerMaxContentDelay: Int = zzrh.getColumnIndexOrThrow(_stmt, "trigger_max_content_delay")
                val _columnIndexOfContentUriTriggers: Int = zzrh.getColumnIndexOrThrow(_stmt, "content_uri_triggers")
                // The list stays empty when no row matches; this branch never returns null.
                val _result: MutableList<WorkSpec> = ArrayList<WorkSpec>()
                // step() returns false once the rows run out, which ends the loop. Each true
                // result exposes one row for the reads below.
                while (_stmt.step()) {
                    val _item: WorkSpec
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpState: WorkInfo.State
                    // The stored integer state is turned into WorkInfo.State through
                    // WorkTypeConverters.
                    _tmpState = WorkTypeConverters.intToState(_stmt.getLong(_columnIndexOfState).toInt())
                    val _tmpWorkerClassName: String
                    _tmpWorkerClassName = _stmt.getText(_columnIndexOfWorkerClassName)
                    val _tmpInputMergerClassName: String
                    _tmpInputMergerClassName = _stmt.getText(_columnIndexOfInputMergerClassName)
                    val _tmpInput: Data
                    // The input and output columns are byte blobs, decoded through
                    // Data.Companion.fromByteArray.
                    _tmpInput = Data.Companion.fromByteArray(_stmt.getBlob(_columnIndexOfInput))
                    val _tmpOutput: Data
                    _tmpOutput = Data.Companion.fromByteArray(_stmt.getBlob(_columnIndexOfOutput))
                    val _tmpInitialDelay: Long
                    _tmpInitialDelay = _stmt.getLong(_columnIndexOfInitialDelay)
                    val _tmpIntervalDuration: Long
                    _tmpIntervalDuration = _stmt.getLong(_columnIndexOfIntervalDuration)
                    val _tmpFlexDuration: Long
                    _tmpFlexDuration = _stmt.getLong(_columnIndexOfFlexDuration)
                    val _tmpRunAttemptCount: Int
                    // Narrowing from Long to Int keeps only the low 32 bits. A stored 4294967297
                    // would read as 1.
                    _tmpRunAttemptCount = _stmt.getLong(_columnIndexOfRunAttemptCount).toInt()
                    val _tmpBackoffPolicy: BackoffPolicy
                    _tmpBackoffPolicy = WorkTypeConverters.intToBackoffPolicy(_stmt.getLong(_columnIndexOfBackoffPolicy).toInt())
                    val _tmpBackoffDelayDuration: Long
                    _tmpBackoffDelayDuration = _stmt.getLong(_columnIndexOfBackoffDelayDuration)
                    val _tmpLastEnqueueTime: Long
                    _tmpLastEnqueueTime = _stmt.getLong(_columnIndexOfLastEnqueueTime)
                    val _tmpMinimumRetentionDuration: Long
                    _tmpMinimumRetentionDuration = _stmt.getLong(_columnIndexOfMinimumRetentionDuration)
                    val _tmpScheduleRequestedAt: Long
                    _tmpScheduleRequestedAt = _stmt.getLong(_columnIndexOfScheduleRequestedAt)
                    val _tmpRunInForeground: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfRunInForeground).toInt()
                    // Booleans are stored as integers: 0 reads as false and any other value reads
                    // as true.
                    _tmpRunInForeground = _tmp != 0
                    val _tmpOutOfQuotaPolicy: OutOfQuotaPolicy
                    _tmpOutOfQuotaPolicy = WorkTypeConverters.intToOutOfQuotaPolicy(_stmt.getLong(_columnIndexOfOutOfQuotaPolicy).toInt())
                    val _tmpPeriodCount: Int
                    _tmpPeriodCount = _stmt.getLong(_columnIndexOfPeriodCount).toInt()
                    val _tmpGeneration: Int
                    _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration).toInt()
                    val _tmpNextScheduleTimeOverride: Long
                    _tmpNextScheduleTimeOverride = _stmt.getLong(_columnIndexOfNextScheduleTimeOverride)
                    val _tmpNextScheduleTimeOverrideGeneration: Int
                    _tmpNextScheduleTimeOverrideGeneration = _stmt.getLong(_columnIndexOfNextScheduleTimeOverrideGeneration).toInt()
                    val _tmpStopReason: Int
                    _tmpStopReason = _stmt.getLong(_columnIndexOfStopReason).toInt()
                    // trace_tag is the only nullable text here. isNull is checked first so that a
                    // SQL NULL becomes a Kotlin null.
                    val _tmpTraceTag: String?
                    if (_stmt.isNull(_columnIndexOfTraceTag)) {
                        _tmpTraceTag = null
                    } else {
                        _tmpTraceTag = _stmt.getText(_columnIndexOfTraceTag)
                    }
                    // This is a three-state value. NULL stays null, 0 gives false, and any other
                    // value gives true.
                    val _tmpBackoffOnSystemInterruptions: Boolean?
                    val _tmp_1: Int?
                    if (_stmt.isNull(_columnIndexOfBackoffOnSystemInterruptions)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getLong(_columnIndexOfBackoffOnSystemInterruptions).toInt()
                    }
                    _tmpBackoffOnSystemInterruptions = _tmp_1?.let({ _tmp ->
                        _tmp != 0
                    })
                    val _tmpRequiredNetworkType: NetworkType
                    _tmpRequiredNetworkType =
                            WorkTypeConverters.intToNetworkType(_stmt.getLong(_columnIndexOfRequiredNetworkType).toInt())
                    // The network request is stored as a blob and rebuilt through
                    // WorkTypeConverters.toNetworkRequest.
                    val _tmpRequiredNetworkRequest: NetworkRequestCompat
                    _tmpRequiredNetworkRequest =
                            WorkTypeConverters.toNetworkRequest(_stmt.getBlob(_columnIndexOfRequiredNetworkRequest))
                    val _tmpRequiresCharging: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfRequiresCharging).toInt()
                    _tmpRequiresCharging = _tmp_2 != 0
                    val _tmpRequiresDeviceIdle: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfRequiresDeviceIdle).toInt()
                    _tmpRequiresDeviceIdle = _tmp_3 != 0
                    val _tmpRequiresBatteryNotLow: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfRequiresBatteryNotLow).toInt()
                    _tmpRequiresBatteryNotLow = _tmp_4 != 0
                    val _tmpRequiresStorageNotLow: Boolean
                    val _tmp_5: Int
                    _tmp_5 = _stmt.getLong(_columnIndexOfRequiresStorageNotLow).toInt()
                    _tmpRequiresStorageNotLow = _tmp_5 != 0
                    val _tmpTriggerContentUpdateDelay: Long
                    _tmpTriggerContentUpdateDelay = _stmt.getLong(_columnIndexOfTriggerContentUpdateDelay)
                    val _tmpTriggerMaxContentDelay: Long
                    _tmpTriggerMaxContentDelay = _stmt.getLong(_columnIndexOfTriggerMaxContentDelay)
                    // Content URI triggers are stored together as a single blob and decoded into a
                    // Set.
                    val _tmpContentUriTriggers: Set<Constraints.ContentUriTrigger>
                    _tmpContentUriTriggers =
                            WorkTypeConverters.byteArrayToSetOfTriggers(_stmt.getBlob(_columnIndexOfContentUriTriggers))
                    val _tmpConstraints: Constraints
                    // The constraint columns are grouped into one Constraints object first,
                    // because WorkSpec takes them as a single argument.
                    _tmpConstraints = Constraints(_tmpRequiredNetworkRequest, _tmpRequiredNetworkType,
                            _tmpRequiresCharging, _tmpRequiresDeviceIdle, _tmpRequiresBatteryNotLow,
                            _tmpRequiresStorageNotLow, _tmpTriggerContentUpdateDelay,
                            _tmpTriggerMaxContentDelay, _tmpContentUriTriggers)
                    // The arguments must stay in this order to match WorkSpec's parameters. Adding
                    // a column means adding an index lookup above, a read here and an argument in
                    // this call.
                    _item = WorkSpec(_tmpId, _tmpState, _tmpWorkerClassName, _tmpInputMergerClassName,
                            _tmpInput, _tmpOutput, _tmpInitialDelay, _tmpIntervalDuration,
                            _tmpFlexDuration, _tmpConstraints, _tmpRunAttemptCount, _tmpBackoffPolicy,
                            _tmpBackoffDelayDuration, _tmpLastEnqueueTime,
                            _tmpMinimumRetentionDuration, _tmpScheduleRequestedAt,
                            _tmpRunInForeground, _tmpOutOfQuotaPolicy, _tmpPeriodCount,
                            _tmpGeneration, _tmpNextScheduleTimeOverride,
                            _tmpNextScheduleTimeOverrideGeneration, _tmpStopReason, _tmpTraceTag,
                            _tmpBackoffOnSystemInterruptions)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup, a converter
                // or a constructor throws.
                _stmt.close()
            }
        }
        // Gives the most recently updated entry of conversation argument, skipping rows whose
        // entryType is stream_event, or null when there is none.
        6 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // Rows with the same updatedAt are ordered by id descending, so of ids 7 and 9 both
            // updated at 50, id 9 is returned. In SQL, a summary longer than 2048 characters is
            // cut to its first 2048; a NULL summary goes to the ELSE branch and stays NULL.
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT\n            id,\n            conversationId,\n            conversationMode,\n            entryId,\n            entryType,\n            status,\n            CASE\n                WHEN LENGTH(summary) > 2048 THEN substr(summary, 1, 2048)\n                ELSE summary\n            END AS summary,\n            createdAt,\n            updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ORDER BY updatedAt DESC, id DESC\n        LIMIT 1\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // The indices are fixed at 0 to 8 because the SELECT names its columns in that
                // order. Reordering the SELECT means renumbering these indices.
                val _cursorIndexOfId: Int = 0
                val _cursorIndexOfConversationId: Int = 1
                val _cursorIndexOfConversationMode: Int = 2
                val _cursorIndexOfEntryId: Int = 3
                val _cursorIndexOfEntryType: Int = 4
                val _cursorIndexOfStatus: Int = 5
                val _cursorIndexOfSummary: Int = 6
                val _cursorIndexOfCreatedAt: Int = 7
                val _cursorIndexOfUpdatedAt: Int = 8
                // The result stays null when step() finds no row, which is how callers learn that
                // the conversation has no qualifying entry.
                val _result: AgentConversationEntryHeader?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_cursorIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_cursorIndexOfConversationId)
                    val _tmpConversationMode: String?
                    if (_stmt.isNull(_cursorIndexOfConversationMode)) {
                        _tmpConversationMode = null
                    } else {
                        _tmpConversationMode = _stmt.getText(_cursorIndexOfConversationMode)
                    }
                    val _tmpEntryId: String?
                    if (_stmt.isNull(_cursorIndexOfEntryId)) {
                        _tmpEntryId = null
                    } else {
                        _tmpEntryId = _stmt.getText(_cursorIndexOfEntryId)
                    }
                    val _tmpEntryType: String?
                    if (_stmt.isNull(_cursorIndexOfEntryType)) {
                        _tmpEntryType = null
                    } else {
                        _tmpEntryType = _stmt.getText(_cursorIndexOfEntryType)
                    }
                    val _tmpStatus: String?
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null
                    } else {
                        _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_cursorIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_cursorIndexOfSummary)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
                    // The constructor takes the fields in the same order as the SELECT list.
                    _result = AgentConversationEntryHeader(_tmpId, _tmpConversationId,
                            _tmpConversationMode, _tmpEntryId, _tmpEntryType, _tmpStatus, _tmpSummary,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Deletes every entry of conversation argument, including stream_event rows, and returns
        // the number of rows removed.
        7 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("\n        DELETE FROM agent_conversation_entries\n        WHERE conversationId = ?\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // A DELETE produces no rows, so a single step() runs it completely.
                _stmt.step()
                // The count is read from the same connection right after the step. A conversation
                // with no entries gives 0.
                SQLiteConnectionUtil.getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Reads the first 2048 characters of the summary of the entry whose id is argument.
        8 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("SELECT substr(summary, 1, 2048) FROM agent_conversation_entries WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _result: String?
                if (_stmt.step()) {
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Counts the entries of conversation argument, not counting stream_event rows.
        9 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT COUNT(*) FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _result: Int?
                if (_stmt.step()) {
                    val _tmp: Int?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        // As in the other Int reads, a count above the Int range would keep only
                        // its low 32 bits.
                        _tmp = _stmt.getLong(0).toInt()
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Same as the updatedAt lookup above, except that the newest entry is chosen by createdAt.
        // An entry edited later does not move ahead of newer ones.
        10 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // Ties on createdAt are broken by the larger id.
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT\n            id,\n            conversationId,\n            conversationMode,\n            entryId,\n            entryType,\n            status,\n            CASE\n                WHEN LENGTH(summary) > 2048 THEN substr(summary, 1, 2048)\n                ELSE summary\n            END AS summary,\n            createdAt,\n            updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ORDER BY createdAt DESC, id DESC\n        LIMIT 1\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // These fixed positions depend on the explicit SELECT column order, exactly as in
                // the other header queries.
                val _cursorIndexOfId: Int = 0
                val _cursorIndexOfConversationId: Int = 1
                val _cursorIndexOfConversationMode: Int = 2
                val _cursorIndexOfEntryId: Int = 3
                val _cursorIndexOfEntryType: Int = 4
                val _cursorIndexOfStatus: Int = 5
                val _cursorIndexOfSummary: Int = 6
                val _cursorIndexOfCreatedAt: Int = 7
                val _cursorIndexOfUpdatedAt: Int = 8
                // null means the conversation has no entries other than stream_event ones.
                val _result: AgentConversationEntryHeader?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_cursorIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_cursorIndexOfConversationId)
                    val _tmpConversationMode: String?
                    if (_stmt.isNull(_cursorIndexOfConversationMode)) {
                        _tmpConversationMode = null
                    } else {
                        _tmpConversationMode = _stmt.getText(_cursorIndexOfConversationMode)
                    }
                    val _tmpEntryId: String?
                    if (_stmt.isNull(_cursorIndexOfEntryId)) {
                        _tmpEntryId = null
                    } else {
                        _tmpEntryId = _stmt.getText(_cursorIndexOfEntryId)
                    }
                    val _tmpEntryType: String?
                    if (_stmt.isNull(_cursorIndexOfEntryType)) {
                        _tmpEntryType = null
                    } else {
                        _tmpEntryType = _stmt.getText(_cursorIndexOfEntryType)
                    }
                    val _tmpStatus: String?
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null
                    } else {
                        _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_cursorIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_cursorIndexOfSummary)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
                    _result = AgentConversationEntryHeader(_tmpId, _tmpConversationId,
                            _tmpConversationMode, _tmpEntryId, _tmpEntryType, _tmpStatus, _tmpSummary,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Returns the earliest created entry of conversation argument that is not a stream_event.
        // This mirrors the newest-first lookup with both sort keys ascending.
        11 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // Ascending order on createdAt and then id makes the first row the oldest. Ties go to
            // the smaller id.
            val _stmt: SQLiteStatement = c.prepare("\n        SELECT\n            id,\n            conversationId,\n            conversationMode,\n            entryId,\n            entryType,\n            status,\n            CASE\n                WHEN LENGTH(summary) > 2048 THEN substr(summary, 1, 2048)\n                ELSE summary\n            END AS summary,\n            createdAt,\n            updatedAt\n        FROM agent_conversation_entries\n        WHERE conversationId = ?\n          AND entryType != 'stream_event'\n        ORDER BY createdAt ASC, id ASC\n        LIMIT 1\n        ")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _cursorIndexOfId: Int = 0
                val _cursorIndexOfConversationId: Int = 1
                val _cursorIndexOfConversationMode: Int = 2
                val _cursorIndexOfEntryId: Int = 3
                val _cursorIndexOfEntryType: Int = 4
                val _cursorIndexOfStatus: Int = 5
                val _cursorIndexOfSummary: Int = 6
                val _cursorIndexOfCreatedAt: Int = 7
                val _cursorIndexOfUpdatedAt: Int = 8
                // null when no entry qualifies. The summary is cut at 2048 characters in SQL, just
                // as in the other header queries.
                val _result: AgentConversationEntryHeader?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_cursorIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_cursorIndexOfConversationId)
                    val _tmpConversationMode: String?
                    if (_stmt.isNull(_cursorIndexOfConversationMode)) {
                        _tmpConversationMode = null
                    } else {
                        _tmpConversationMode = _stmt.getText(_cursorIndexOfConversationMode)
                    }
                    val _tmpEntryId: String?
                    if (_stmt.isNull(_cursorIndexOfEntryId)) {
                        _tmpEntryId = null
                    } else {
                        _tmpEntryId = _stmt.getText(_cursorIndexOfEntryId)
                    }
                    val _tmpEntryType: String?
                    if (_stmt.isNull(_cursorIndexOfEntryType)) {
                        _tmpEntryType = null
                    } else {
                        _tmpEntryType = _stmt.getText(_cursorIndexOfEntryType)
                    }
                    val _tmpStatus: String?
                    if (_stmt.isNull(_cursorIndexOfStatus)) {
                        _tmpStatus = null
                    } else {
                        _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_cursorIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_cursorIndexOfSummary)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
                    _result = AgentConversationEntryHeader(_tmpId, _tmpConversationId,
                            _tmpConversationMode, _tmpEntryId, _tmpEntryType, _tmpStatus, _tmpSummary,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Looks up the thread binding row for conversation argument, or returns null when there is
        // none.
        12 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // LIMIT 1 means at most one binding is read, even if several rows share the
            // conversationId.
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM codex_thread_bindings WHERE conversationId = ? LIMIT 1")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // The index lookups by name allow for SELECT *, whose column order is not fixed by
                // this query.
                val _columnIndexOfConversationId: Int = zzrh.getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfThreadId: Int = zzrh.getColumnIndexOrThrow(_stmt, "threadId")
                val _columnIndexOfCwd: Int = zzrh.getColumnIndexOrThrow(_stmt, "cwd")
                val _columnIndexOfCreatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: AgentSessionBinding?
                if (_stmt.step()) {
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
                    val _tmpThreadId: String?
                    if (_stmt.isNull(_columnIndexOfThreadId)) {
                        _tmpThreadId = null
                    } else {
                        _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
                    }
                    val _tmpCwd: String?
                    if (_stmt.isNull(_columnIndexOfCwd)) {
                        _tmpCwd = null
                    } else {
                        _tmpCwd = _stmt.getText(_columnIndexOfCwd)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The constructor order differs from the column order: the two timestamps come
                    // before threadId and cwd. Keep that order if fields change.
                    _result = AgentSessionBinding(_tmpConversationId, _tmpCreatedAt, _tmpUpdatedAt,
                            _tmpThreadId, _tmpCwd)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Removes the thread bindings of conversation argument and returns how many rows were
        // deleted, which is 0 when there were none.
        13 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("DELETE FROM codex_thread_bindings WHERE conversationId = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                SQLiteConnectionUtil.getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Archives every unarchived conversation last updated before argument and returns how many
        // were changed.
        14 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // The bound is strict. With argument = 1000, a row updated at 999 is archived and one
            // updated at 1000 is not. Rows that are already archived are excluded, so they are
            // neither rewritten nor counted.
            val _stmt: SQLiteStatement = c.prepare("UPDATE conversations SET isArchived = 1 WHERE isArchived = 0 AND updatedAt < ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                SQLiteConnectionUtil.getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Loads a conversation by id, or returns null when no such row exists.
        15 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM conversations WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // Every column is looked up by name because the query uses SELECT *.
                val _columnIndexOfId: Int = zzrh.getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = zzrh.getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfMode: Int = zzrh.getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfIsArchived: Int = zzrh.getColumnIndexOrThrow(_stmt, "isArchived")
                val _columnIndexOfIsPinned: Int = zzrh.getColumnIndexOrThrow(_stmt, "isPinned")
                val _columnIndexOfParentConversationId: Int = zzrh.getColumnIndexOrThrow(_stmt, "parentConversationId")
                val _columnIndexOfParentConversationMode: Int = zzrh.getColumnIndexOrThrow(_stmt, "parentConversationMode")
                val _columnIndexOfScheduledTaskId: Int = zzrh.getColumnIndexOrThrow(_stmt, "scheduledTaskId")
                val _columnIndexOfSummary: Int = zzrh.getColumnIndexOrThrow(_stmt, "summary")
                val _columnIndexOfContextSummary: Int = zzrh.getColumnIndexOrThrow(_stmt, "contextSummary")
                val _columnIndexOfContextSummaryCutoffEntryDbId: Int = zzrh.getColumnIndexOrThrow(_stmt, "contextSummaryCutoffEntryDbId")
                val _columnIndexOfContextSummaryUpdatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "contextSummaryUpdatedAt")
                val _columnIndexOfStatus: Int = zzrh.getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfLastMessage: Int = zzrh.getColumnIndexOrThrow(_stmt, "lastMessage")
                val _columnIndexOfMessageCount: Int = zzrh.getColumnIndexOrThrow(_stmt, "messageCount")
                val _columnIndexOfLatestPromptTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "latestPromptTokens")
                val _columnIndexOfPromptTokenThreshold: Int = zzrh.getColumnIndexOrThrow(_stmt, "promptTokenThreshold")
                val _columnIndexOfLatestPromptTokensUpdatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "latestPromptTokensUpdatedAt")
                val _columnIndexOfCreatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: Conversation?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpMode: String?
                    if (_stmt.isNull(_columnIndexOfMode)) {
                        _tmpMode = null
                    } else {
                        _tmpMode = _stmt.getText(_columnIndexOfMode)
                    }
                    // isArchived and isPinned are stored as integers, and any non-zero value reads
                    // as true.
                    val _tmpIsArchived: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsArchived).toInt()
                    _tmpIsArchived = _tmp != 0
                    val _tmpIsPinned: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfIsPinned).toInt()
                    _tmpIsPinned = _tmp_1 != 0
                    // The parent id and the context-summary cutoff id are Long?, so a SQL NULL
                    // gives Kotlin null rather than 0.
                    val _tmpParentConversationId: Long?
                    if (_stmt.isNull(_columnIndexOfParentConversationId)) {
                        _tmpParentConversationId = null
                    } else {
                        _tmpParentConversationId = _stmt.getLong(_columnIndexOfParentConversationId)
                    }
                    val _tmpParentConversationMode: String?
                    if (_stmt.isNull(_columnIndexOfParentConversationMode)) {
                        _tmpParentConversationMode = null
                    } else {
                        _tmpParentConversationMode = _stmt.getText(_columnIndexOfParentConversationMode)
                    }
                    val _tmpScheduledTaskId: String?
                    if (_stmt.isNull(_columnIndexOfScheduledTaskId)) {
                        _tmpScheduledTaskId = null
                    } else {
                        _tmpScheduledTaskId = _stmt.getText(_columnIndexOfScheduledTaskId)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_columnIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    }
                    val _tmpContextSummary: String?
                    if (_stmt.isNull(_columnIndexOfContextSummary)) {
                        _tmpContextSummary = null
                    } else {
                        _tmpContextSummary = _stmt.getText(_columnIndexOfContextSummary)
                    }
                    val _tmpContextSummaryCutoffEntryDbId: Long?
                    if (_stmt.isNull(_columnIndexOfContextSummaryCutoffEntryDbId)) {
                        _tmpContextSummaryCutoffEntryDbId = null
                    } else {
                        _tmpContextSummaryCutoffEntryDbId = _stmt.getLong(_columnIndexOfContextSummaryCutoffEntryDbId)
                    }
                    // contextSummaryUpdatedAt is read without a null check, and the clearing
                    // update below relies on it to hold a number it can increment.
                    val _tmpContextSummaryUpdatedAt: Long
                    _tmpContextSummaryUpdatedAt = _stmt.getLong(_columnIndexOfContextSummaryUpdatedAt)
                    val _tmpStatus: Int
                    _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
                    val _tmpLastMessage: String?
                    if (_stmt.isNull(_columnIndexOfLastMessage)) {
                        _tmpLastMessage = null
                    } else {
                        _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
                    }
                    val _tmpMessageCount: Int
                    _tmpMessageCount = _stmt.getLong(_columnIndexOfMessageCount).toInt()
                    val _tmpLatestPromptTokens: Int
                    _tmpLatestPromptTokens = _stmt.getLong(_columnIndexOfLatestPromptTokens).toInt()
                    val _tmpPromptTokenThreshold: Int
                    _tmpPromptTokenThreshold = _stmt.getLong(_columnIndexOfPromptTokenThreshold).toInt()
                    val _tmpLatestPromptTokensUpdatedAt: Long
                    _tmpLatestPromptTokensUpdatedAt =
                            _stmt.getLong(_columnIndexOfLatestPromptTokensUpdatedAt)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The constructor takes 20 values positionally. A new column must be added to
                    // both the lookups above and this argument list in the same position.
                    _result = Conversation(_tmpId, _tmpTitle, _tmpMode, _tmpIsArchived, _tmpIsPinned,
                            _tmpParentConversationId, _tmpParentConversationMode,
                            _tmpScheduledTaskId, _tmpSummary, _tmpContextSummary,
                            _tmpContextSummaryCutoffEntryDbId, _tmpContextSummaryUpdatedAt,
                            _tmpStatus, _tmpLastMessage, _tmpMessageCount, _tmpLatestPromptTokens,
                            _tmpPromptTokenThreshold, _tmpLatestPromptTokensUpdatedAt, _tmpCreatedAt,
                            _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Clears the stored context summary and cutoff of conversation argument and bumps
        // contextSummaryUpdatedAt by one, for example from 41 to 42.
        16 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // The column is incremented rather than set to a time, so every clear raises it by
            // one. An id that matches no row changes nothing.
            val _stmt: SQLiteStatement = c.prepare("UPDATE conversations SET contextSummary = NULL, contextSummaryCutoffEntryDbId = NULL, contextSummaryUpdatedAt = contextSummaryUpdatedAt + 1 WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                // The step runs the update. This branch reports no changed-row count and returns
                // Unit.
                _stmt.step()
            } finally {
                _stmt.close()
            }
            Unit
        }
        // Deletes the conversation whose id is argument and returns the number of rows removed,
        // which is 0 or 1 for a unique id.
        17 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("DELETE FROM conversations WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                SQLiteConnectionUtil.getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Loads one message by its row id, or returns null when none exists.
        18 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM messages WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _columnIndexOfId: Int = zzrh.getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfMessageId: Int = zzrh.getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfType: Int = zzrh.getColumnIndexOrThrow(_stmt, "type")
                val _columnIndexOfUser: Int = zzrh.getColumnIndexOrThrow(_stmt, "user")
                val _columnIndexOfContent: Int = zzrh.getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfCreatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: Message?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpMessageId: String?
                    if (_stmt.isNull(_columnIndexOfMessageId)) {
                        _tmpMessageId = null
                    } else {
                        _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    }
                    // type and user are stored as integers and narrowed to Int, keeping the low 32
                    // bits.
                    val _tmpType: Int
                    _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
                    val _tmpUser: Int
                    _tmpUser = _stmt.getLong(_columnIndexOfUser).toInt()
                    val _tmpContent: String?
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The fields are passed in the same order as the index lookups above.
                    _result = Message(_tmpId, _tmpMessageId, _tmpType, _tmpUser, _tmpContent,
                            _tmpCreatedAt, _tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Deletes the message whose row id is argument and returns how many rows were removed.
        19 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            val _stmt: SQLiteStatement = c.prepare("DELETE FROM messages WHERE id = ?")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                _stmt.step()
                SQLiteConnectionUtil.getTotalChangedRows(c)
            } finally {
                _stmt.close()
            }
        }
        // Returns every token usage record created at or after argument, oldest first, in a list
        // that may be empty.
        20 -> {
            val c = (p1 as? SQLiteConnection) as SQLiteConnection
            // The lower bound is inclusive, so a record created exactly at argument is included.
            val _stmt: SQLiteStatement = c.prepare("SELECT * FROM token_usage_records WHERE createdAt >= ? ORDER BY createdAt ASC")
            try {
                val _argIndex: Int = 1
                _stmt.bindLong(_argIndex, argument)
                val _columnIndexOfId: Int = zzrh.getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfConversationId: Int = zzrh.getColumnIndexOrThrow(_stmt, "conversationId")
                val _columnIndexOfModel: Int = zzrh.getColumnIndexOrThrow(_stmt, "model")
                val _columnIndexOfPromptTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "promptTokens")
                val _columnIndexOfCompletionTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "completionTokens")
                val _columnIndexOfReasoningTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "reasoningTokens")
                val _columnIndexOfTextTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "textTokens")
                val _columnIndexOfCachedTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "cachedTokens")
                val _columnIndexOfCacheCreationTokens: Int = zzrh.getColumnIndexOrThrow(_stmt, "cacheCreationTokens")
                val _columnIndexOfCreatedAt: Int = zzrh.getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<TokenUsageRecord> = ArrayList<TokenUsageRecord>()
                // Each row becomes one record. The only nullable column is model.
                while (_stmt.step()) {
                    val _item: TokenUsageRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpConversationId: Long
                    _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
                    val _tmpModel: String?
                    if (_stmt.isNull(_columnIndexOfModel)) {
                        _tmpModel = null
                    } else {
                        _tmpModel = _stmt.getText(_columnIndexOfModel)
                    }
                    val _tmpPromptTokens: Int
                    _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
                    val _tmpCompletionTokens: Int
                    _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
                    val _tmpReasoningTokens: Int
                    _tmpReasoningTokens = _stmt.getLong(_columnIndexOfReasoningTokens).toInt()
                    val _tmpTextTokens: Int
                    _tmpTextTokens = _stmt.getLong(_columnIndexOfTextTokens).toInt()
                    val _tmpCachedTokens: Int
                    _tmpCachedTokens = _stmt.getLong(_columnIndexOfCachedTokens).toInt()
                    val _tmpCacheCreationTokens: Int
                    _tmpCacheCreationTokens = _stmt.getLong(_columnIndexOfCacheCreationTokens).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    // The token counters are narrowed from Long to Int, and the model stays null
                    // when the column is NULL.
                    _item = TokenUsageRecord(_tmpId, _tmpConversationId, _tmpModel, _tmpPromptTokens,
                            _tmpCompletionTokens, _tmpReasoningTokens, _tmpTextTokens,
                            _tmpCachedTokens, _tmpCacheCreationTokens, _tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
        // Copies a notification state, putting argument in the first copy parameter and the
        // current instant in the third. Instant.toString gives the ISO-8601 form in UTC.
        21 -> {
            (p1 as NaNotificationState).copy(argument, null, Instant.now().toString(), null)
        }
        else -> {
            // Any classId not matched above reaches this branch, so p1 must be a Result here or
            // the cast throws. A successful Result does nothing.
            if ((p1 as Result<*>).isFailure) {
                // The failure is only logged with argument as the identifier. The Result's
                // exception is not rethrown, and nothing is returned to the caller.
                Log.e(
                    "PigeonProxyApiRegistrar",
                    "Failed to remove Dart strong reference with identifier: $argument",
                )
            }
            // Both the failure and success paths end here and return Unit.
            Unit
        }
    }
}
