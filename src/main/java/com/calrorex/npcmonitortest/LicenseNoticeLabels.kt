/*
 * Two composable lambdas, each drawing one fixed Text label. The second has a RowScope receiver,
 * so it can only be called inside a row-style content slot.
 */
package com.calrorex.npcmonitortest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val licenseNoticeTitle: @Composable () -> Unit = {
      Text(
        text = "Thông báo bản quyền",
      )
}

internal val licenseNoticeConfirmLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "ĐÃ HIỂU",
      )
}
