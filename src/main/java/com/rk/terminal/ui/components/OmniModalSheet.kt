/*
 * Shows a full-width Material 3 modal bottom sheet that opens fully expanded, cannot be dragged,
 * and puts caller content in a vertically scrollable column. That column is sized from the height
 * available inside the sheet. Two private helpers either hand padding values to a lambda or wrap
 * content in a 16 dp padded column.
 */
package com.rk.terminal.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OmniModalSheet(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // With the partially expanded state skipped, the sheet has no half-open stop and shows at full
    // height.
    val modalBottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = modalBottomSheetState,
        sheetMaxWidth = Dp.Unspecified,
        sheetGesturesEnabled = false, // Disable sheet gestures
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Measure the parent's Box to define constraints for the scrollable area.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Get the maximum height from the parent constraints.
            val maxHeightDp = if (constraints.hasBoundedHeight) {
                // Constraints are in pixels, so they are converted with the current density; for
                // example, 2000 px at density 2.5 gives 800 dp, so the column below ranges from
                // 400 dp to 720 dp.
                with(LocalDensity.current) { constraints.maxHeight.toDp() }
            } else {
                Dp.Infinity // Fallback for unbounded height
            }

            // Column that enables scrolling when content exceeds max height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeightDp * 0.5f, max = maxHeightDp * 0.9f) // Apply min and max height constraints.
                    .verticalScroll(rememberScrollState()) // This makes the column scrollable.
            ) {
                 // The content runs in the column's scope, so callers can use Column-only
                 // modifiers such as weight.
                 content()
            }
        }
       
    }
}

@Composable
private fun PaddedContent(
    values: PaddingValues,
    impl: @Composable (PaddingValues) -> Unit
) {
    // Passes the padding values straight through and adds no layout of its own.
    impl(values)
}

@Composable
private fun PaddedColumn(impl: @Composable ColumnScope.() -> Unit) {
    // Pads all four sides by 16 dp before laying out the content.
    Column(modifier = Modifier.padding(16.dp)) { impl() }
}
