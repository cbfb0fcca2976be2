/*
 * Actions that the pairing panel offers, requests or confirms.
 */
package com.calrorex.npcmonitortest.manager

internal enum class PanelAction { READ, CREATE, STATUS, COMPLETE, UNLINK, CANCEL, CONFIRM_UNLINK, CONFIRM_CANCEL, KEEP }
