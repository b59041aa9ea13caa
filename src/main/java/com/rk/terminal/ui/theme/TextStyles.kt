package com.rk.terminal.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A style of the size (in sp) and weight, all else default: what TypeKt builds each role from. */
fun textStyle(sizeSp: Int, weight: FontWeight): TextStyle = TextStyle(fontSize = sizeSp.sp, fontWeight = weight)
