/*
 * Shows a bottom-sheet editor inside a host ComponentActivity for adding a quick log entry or
 * editing an existing one. bind reads the intent extras and, in edit mode, loads the matching
 * record; if none matches, it shows a toast and closes the activity before any UI appears.
 * Otherwise it hands the service, id, mode, record and initial text to QuickLogEditorContent. The
 * composable keeps the typed text as state and picks a color set from the widget settings.
 * Confirming trims the text and calls updateLog or addLog on QuickLogService; the activity closes
 * after a successful save, a delete, Cancel, or a tap outside the sheet.
 */
package cn.com.cyvera.bot.activity

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.quicklog.QuickLogRecord
import cn.com.cyvera.bot.quicklog.QuickLogService
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; each call to bind builds a new QuickLogService for the activity it is
 * given.
 */
object QuickLogEditorScreen {

    /**
     * JvmStatic lets Java code call QuickLogEditorScreen.bind(activity, intent) without going
     * through INSTANCE.
     */
    @JvmStatic
    fun bind(activity: ComponentActivity, intent: Intent) {
        val service = QuickLogService(activity)
        // A missing extra becomes an empty string, so only a non-blank id selects edit mode; for
        // example "  abc " becomes "abc" and opens edit mode, while "   " becomes "" and opens add
        // mode.
        val logId = intent.getStringExtra("extra_quick_log_id")?.trim().orEmpty()
        val isEditMode = logId.isNotEmpty()
        val record = if (isEditMode) {
            val id = logId.trim()
            // Compares ids exactly against every loaded record and keeps the first match; no match
            // leaves record null.
            if (id.isEmpty()) null else service.loadRecords().firstOrNull { it.id == id }
        } else {
            null
        }
        // Edit mode with no matching record ends here, and the return skips setContent, so no
        // editor is ever drawn.
        if (isEditMode && record == null) {
            Toast.makeText(
                activity,
                activity.getString(R.string.quick_log_not_found),
                Toast.LENGTH_SHORT,
            ).show()
            activity.finish()
            return
        }
        // A missing content extra becomes "", and QuickLogEditorContent then falls back to the
        // record's stored content.
        activity.setContent {
            MaterialTheme {
                QuickLogEditorContent(
                    activity,
                    service,
                    logId,
                    isEditMode,
                    record,
                    intent.getStringExtra("extra_quick_log_content") ?: "",
                )
            }
        }
    }

    /**
     * Draws the sheet and runs its actions. logId and record only matter when isEditMode is true;
     * in add mode, logId is empty and record is null.
     */
    @Composable
    fun QuickLogEditorContent(
        activity: ComponentActivity,
        quickLogService: QuickLogService,
        logId: String,
        isEditMode: Boolean,
        record: QuickLogRecord?,
        initialContent: String,
    ) {
        // Because remember has no keys, the start text is chosen only on first composition.
        // Non-blank initialContent wins over the record's content, and the cursor goes to the end:
        // "buy milk" gives selection TextRange(8).
        var textFieldValue by remember {
            val content = initialContent.ifBlank { record?.content.orEmpty() }
            mutableStateOf(TextFieldValue(text = content, selection = TextRange(content.length)))
        }
        val context = LocalContext.current
        val resources = LocalResources.current
        // Widget settings are read once and then kept, so the remember(settings) block below keeps
        // the same instance and builds the palette only once.
        val settings = remember { quickLogService.getWidgetSettings() }
        val colors = remember(settings) {
            // Only "light", "blue" and "pink" count as light themes; any other colorTheme value,
            // including unknown ones, gets the dark palette.
            val isLightTheme = settings.colorTheme == "light" ||
                settings.colorTheme == "blue" ||
                settings.colorTheme == "pink"
            val surface = when (settings.colorTheme) {
                "light" -> Color(0xF2FFFFFF)
                "pink" -> Color(0xF2FFE1ED)
                "blue" -> Color(0xF2DCEBFF)
                // Dark theme: surface opacity follows the widget setting
                else -> when {
                    // The checks run top down and the first match wins: opacityPercent 95 gives
                    // alpha 0xEA, 80 gives 0xC7, and 60 or anything lower gives 0x9E.
                    settings.opacityPercent >= 90 -> Color(0xEA1F2327)
                    settings.opacityPercent >= 75 -> Color(0xC71F2327)
                    else -> Color(0x9E1F2327)
                }
            }
            // The surface color comes from the theme above, and this flag picks the matching text,
            // input and accent colors.
            if (isLightTheme) {
                QuickLogEditorColors(
                    surface = surface,
                    primaryText = Color(0xFF1F2937),
                    secondaryText = Color(0xFF64748B),
                    placeholderText = Color(0xFF64748B),
                    inputBackground = Color(0x99FFFFFF),
                    accent = Color(0xFF2563EB),
                    accentContent = Color.White,
                    danger = Color(0xFFB83B68),
                )
            } else {
                QuickLogEditorColors(
                    surface = surface,
                    primaryText = Color.White,
                    secondaryText = Color(0xFFB9C2D0),
                    placeholderText = Color(0xFF7E8793),
                    inputBackground = Color(0x22111111),
                    accent = Color(0xFF6AE7C8),
                    accentContent = Color(0xFF10201D),
                    danger = Color(0xFFE05A8A),
                )
            }
        }
        // Remembered so that the instance attached to the text field and the one asked for focus
        // in the effect are the same object.
        val focusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        val scope = rememberCoroutineScope()

        // Focus the input and bring up the keyboard when the editor opens
        LaunchedEffect(Unit) {
            // LaunchedEffect runs after the first composition, so the focusRequester modifier on
            // the text field is already attached when focus is asked for.
            focusRequester.requestFocus()
            // When no keyboard controller is available, the call is skipped and the keyboard is
            // not opened explicitly.
            keyboardController?.show()
        }

        // The full-screen box acts as a backdrop: a tap anywhere outside the sheet closes the
        // activity without saving. BottomCenter pins the sheet to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { activity.finish() },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // imePadding raises the sheet above the on-screen keyboard, and navigationBarsPadding
            // keeps it clear of the navigation bar.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    // Consumes taps so they don't reach the dismissing backdrop
                    .clickable {}
                    .imePadding()
                    .navigationBarsPadding(),
                shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                color = colors.surface,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Header row with the mode title on the left and Cancel on the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {

                        // weight(1f) lets the title take the spare width, which pushes the Cancel
                        // button to the far right.
                        Text(
                            text = if (isEditMode) {
                                resources.getString(R.string.quick_log_edit_task)
                            } else {
                                resources.getString(R.string.quick_log_add_task)
                            },
                            modifier = Modifier.weight(1f),
                            color = colors.primaryText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )

                        // Closes the activity without saving; the typed text is dropped.
                        TextButton(onClick = { activity.finish() }) {
                            Text(
                                text = resources.getString(R.string.quick_log_cancel),
                                color = colors.secondaryText,
                                fontSize = 14.sp,
                            )
                        }

                    }

                    // The row is 48dp tall and holds a 44dp text field and a 40dp confirm button,
                    // so both sit vertically centered inside it.
                    Row(
                        modifier = Modifier.height(48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {

                        // The field is fully controlled: onValueChange writes into textFieldValue,
                        // and without that write-back the shown text would never change.
                        BasicTextField(
                            value = textFieldValue,
                            onValueChange = { textFieldValue = it },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .focusRequester(focusRequester)
                                .background(colors.inputBackground, RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            textStyle = TextStyle(
                                color = colors.primaryText,
                                fontSize = 16.sp,
                                lineHeight = 20.sp,
                            ),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The hint is drawn only while the text is empty, in the same
                                    // box as the input, so it disappears when the first character
                                    // is typed.
                                    if (textFieldValue.text.isEmpty()) {
                                        Text(
                                            text = resources.getString(R.string.quick_log_input_hint),
                                            color = colors.placeholderText,
                                            fontSize = 16.sp,
                                        )
                                    }
                                    innerTextField()
                                }
                            },
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        // The save runs in the composition's coroutine scope, so the service calls
                        // can suspend without blocking the click handler.
                        Button(
                            onClick = {
                                scope.launch {
                                    // Trimming comes before both the check and the save, so "
                                    // milk  " is stored as "milk". Text made only of spaces shows
                                    // a toast and leaves the sheet open.
                                    val content = textFieldValue.text.trim()
                                    if (content.isBlank()) {
                                        Toast.makeText(
                                            context,
                                            resources.getString(R.string.quick_log_content_required),
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                        return@launch
                                    }
                                    // runCatching turns any exception from the service call into a
                                    // failure result, which is handled just below instead of
                                    // ending the coroutine.
                                    val result = runCatching {
                                        if (isEditMode) {
                                            // Edit mode updates the record named by the intent's
                                            // id, passing the literal arguments "tasks", false and
                                            // true along with the new content.
                                            quickLogService.updateLog(
                                                logId,
                                                content,
                                                "tasks",
                                                false,
                                                true,
                                            )
                                        } else {
                                            // New entries are tagged with source "widget" and
                                            // report scene QuickLogRecord.SOURCE_APP_WIDGET.
                                            quickLogService.addLog(
                                                content = content,
                                                source = "widget",
                                                reportScene = QuickLogRecord.SOURCE_APP_WIDGET,
                                            )
                                        }
                                    }
                                    // On failure, a mode-specific error toast is shown and null is
                                    // produced; the elvis return then ends the coroutine with the
                                    // sheet still open. A successful call that returns null also
                                    // ends here, with no toast.
                                    val saved = result.getOrElse {
                                        Toast.makeText(
                                            context,
                                            resources.getString(
                                                if (isEditMode) {
                                                    R.string.quick_log_update_failed
                                                } else {
                                                    R.string.quick_log_save_failed
                                                },
                                            ),
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                        null
                                    } ?: return@launch
                                    // Reached only with a non-null result, so the success toast
                                    // and the close happen only after a save.
                                    Toast.makeText(
                                        context,
                                        resources.getString(
                                            if (isEditMode) {
                                                R.string.quick_log_update_success
                                            } else {
                                                R.string.quick_log_save_success
                                            },
                                        ),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    activity.finish()
                                }
                            },
                            modifier = Modifier.size(40.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.accent,
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                tint = colors.accentContent,
                            )
                        }
                    }

                    // The delete action appears only in edit mode, since add mode has no id to
                    // remove. deleteLog runs directly in the click handler, outside the coroutine
                    // and runCatching. The toast reuses the button's label string, and then the
                    // activity closes.
                    if (isEditMode) {
                        TextButton(
                            onClick = {
                                quickLogService.deleteLog(logId)
                                Toast.makeText(
                                    context,
                                    resources.getString(R.string.quick_log_delete_task),
                                    Toast.LENGTH_SHORT
                                ).show()
                                activity.finish()
                            },
                        ) {
                            Text(
                                text = resources.getString(R.string.quick_log_delete_task),
                                color = colors.danger,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the resolved palette for one theme. It is built once in the remember(settings) block
     * and read by the sheet's surface, texts, input, button and delete label.
     */
    private data class QuickLogEditorColors(
        val surface: Color,
        val primaryText: Color,
        val secondaryText: Color,
        val placeholderText: Color,
        val inputBackground: Color,
        val accent: Color,
        val accentContent: Color,
        val danger: Color
    )
}
