/*
 * Two composable lambdas, each drawing one fixed Text label. The second has a RowScope receiver,
 * so it can only be called inside a row-style content slot.
 */
package com.calrorex.npcmonitortest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `lambda-115156609`: @Composable () -> Unit = {
      Text(
        text = "Thông báo bản quyền",
      )
}

internal val `lambda-463475002`: @Composable RowScope.() -> Unit = {
      Text(
        text = "ĐÃ HIỂU",
      )
}
