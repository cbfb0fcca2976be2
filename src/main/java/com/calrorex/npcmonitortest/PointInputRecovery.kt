/*
 * Point-input failures after which the click sequence goes on without the text: the field had no
 * input focus yet, or it refused the text. Every other reason stops the sequence.
 */
package com.calrorex.npcmonitortest

object PointInputRecovery {
    fun recoverable(reason: String): Boolean = reason == "FIELD_NOT_FOCUSED" || reason == "SET_TEXT_FAILED"
}
