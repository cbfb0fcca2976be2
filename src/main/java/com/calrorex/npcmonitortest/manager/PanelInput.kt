/*
 * Immutable panel state snapshot; every field defaults to null or false, so callers name only the
 * fields that apply.
 */
package com.calrorex.npcmonitortest.manager

data class PanelInput(
    val mode: LinkMode? = null, val pending: Boolean = false,
    val code: Boolean = false, val tag: Boolean = false,
    val busy: Boolean = false, val error: Boolean = false,
    val confirm: PanelAction? = null,
    val serverState: String? = null, val errorCategory: String? = null,
    val codeVerifiedValid: Boolean = false
)
