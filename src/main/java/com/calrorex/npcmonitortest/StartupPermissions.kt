/*
 * The three permission facts the start screen checks before monitoring: drawing over other apps,
 * the accessibility service switched on in Settings, and that service connected. ready needs all
 * three; description() lists each missing one for the permission dialog.
 */
package com.calrorex.npcmonitortest

data class StartupPermissions(
    val overlay: Boolean,
    val accessibilityEnabled: Boolean,
    val accessibilityConnected: Boolean,
) {
    val ready: Boolean get() = overlay && accessibilityEnabled && accessibilityConnected

    fun description(): String = buildList {
        if (!overlay) add("• Hiển thị trên ứng dụng khác (overlay): chưa cấp")
        // An enabled service that is not connected yet only needs time or a re-toggle in Settings.
        if (!accessibilityEnabled) add("• Hỗ trợ tiếp cận AutoBoss: chưa bật")
        else if (!accessibilityConnected) add("• Hỗ trợ tiếp cận AutoBoss: đã bật nhưng chưa kết nối")
    }.let { if (it.isEmpty()) "Đã đủ quyền." else "Còn thiếu:\n" + it.joinToString("\n") }
}
