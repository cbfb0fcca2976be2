/*
 * Immutable description of what a panel shows; only title is required, and other fields default to
 * empty, null, false or NONE.
 */
package com.calrorex.npcmonitortest.manager

data class PanelView(
    val title: String,
    val primary: PanelAction? = null,
    val primaryLabel: String = "",
    val showCode: Boolean = false,
    val showLinkInfo: Boolean = false,
    val menu: PanelAction? = null,
    val danger: Boolean = false,
    val heroTitle: String = "",
    val heroSubtitle: String = "",
    val heroKind: String = "NONE",
    val pendingProgress: Boolean = false
)
