/*
 * One RowScope composable lambda that draws a fixed label centred, bold, serif and at 23 sp. Any
 * row or button content slot that calls it gets this text and styling without repeating them.
 */
package com.calrorex.npcmonitortest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal val startButtonLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "KHỞI ĐỘNG",
        fontSize = 23.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        textAlign = TextAlign.Center,
      )
}
