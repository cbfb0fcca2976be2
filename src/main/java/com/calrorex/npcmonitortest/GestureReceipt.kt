/*
 * The outcome of one guarded click: whether the tap went to the system, and otherwise the reason
 * code that held it back.
 */
package com.calrorex.npcmonitortest

data class GestureReceipt(val dispatched: Boolean, val reason: String? = null)
