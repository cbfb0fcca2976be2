package com.calrorex.npcmonitortest

object OverlayVisualStyle {
    const val POINT_BACKGROUND = 0x8C392313.toInt()
    const val POINT_BORDER = 0xFFE9BA59.toInt()
    const val POINT_DRAW_SCALE = 0.85f
    const val GOLD = 0xFFB68538.toInt()
    const val POINT_DARK = 0xFF17110A.toInt()
    const val POINT_BRIGHT = 0xFFFFDE83.toInt()
    const val SCAN_DARK = 0xFF20160E.toInt()
    const val SCAN_GOLD = 0xFFF4C56A.toInt()
}
