/*
 * Shared design constants used by the style helpers: dp and sp sizes, packed ARGB colours and a
 * font family name. Dp and sp values are plain numbers that callers multiply by display density or
 * assign as textSize. The colour literals exceed Int range, so toInt keeps their bit pattern as a
 * signed int. textOnSurface picks a text colour from a surface role.
 */
package com.calrorex.npcmonitortest

object CommercialUiTokens {
    const val FRAME_INSET_DP = 2
    const val FRAME_STROKE_DP = 2f
    const val CORNER_MAIN_DP = 18
    const val CORNER_POPUP_DP = 12
    const val MAIN_PADDING_DP = 4
    const val GAP_DP = 4

    const val GOLD = 0xFFB68538.toInt()
    const val GOLD_LIGHT = 0xFFFFDF98.toInt()
    const val GOLD_SHADOW = 0xFF65451E.toInt()
    const val BUTTON = 0xFF081B17.toInt()
    const val PAPER = 0xFFE9D9B5.toInt()
    /**
     * Same value as BUTTON, so text on paper uses the dark button fill colour.
     */
    const val PAPER_TEXT = 0xFF081B17.toInt()
    const val PANEL = 0xFF102923.toInt()
    const val PRESSED = 0xFF42513A.toInt()
    const val TITLE = 0xFFEDC16D.toInt()
    const val TEXT = 0xFFFFDC94.toInt()
    const val MUTED = 0xFFD5C1A4.toInt()
    const val ERROR_TEXT = 0xFF8A2018.toInt()

    const val RADIUS_DP = 9
    const val STROKE_DP = 1f

    /**
     * Base minimum touch height. uniformRow scales it by font scale but never goes below it.
     */
    const val TOUCH_DP = 48
    const val TITLE_SP = 16f
    const val BODY_SP = 14f
    const val CAPTION_SP = 12f
    const val CONTROL_SP = 20f
    const val FOOTER_SP = 9f

    const val ROW_PADDING_DP = 10
    const val KEY_VALUE_WIDTH_DP = 64
    const val KEY_GAP_DP = 8
    const val CONFIG_ROW_DP = 54
    const val CONFIG_GAP_DP = 6

    const val POPUP_OUTER_DP = 6
    const val POPUP_HEADER_DP = 32
    const val POPUP_VERTICAL_DP = 8
    const val POPUP_SIDE_DP = 10
    const val MENU_GAP_DP = 6

    const val PANEL_RADIUS_DP = 12

    const val MAIN_ICON_DP = 16
    const val ICON_DP = 20
    const val ARROW_DP = 14
    const val ACTION_LABEL_GAP_DP = 4
    const val FOOTER_DP = 20
    const val HEADER_DP = 24
    const val POINT_GAP_DP = 4

    const val FONT = "sans-serif"

    /**
     * Paper surfaces always get PAPER_TEXT and ignore title. On dark surfaces, title chooses
     * TITLE, otherwise TEXT.
     */
    fun textOnSurface(dark: Boolean, title: Boolean = false): Int =
        when {
            !dark -> PAPER_TEXT
            title -> TITLE
            else -> TEXT
        }
}
