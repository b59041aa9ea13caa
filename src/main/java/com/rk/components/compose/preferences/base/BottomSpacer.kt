package com.rk.components.compose.preferences.base

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A group of preferences: its heading, if any, over its rows. */
@Composable
fun PreferenceGroup(modifier: Modifier = Modifier, heading: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier) {
        if (heading != null) {
            Text(heading, Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.titleSmall)
        }
        content()
    }
}
