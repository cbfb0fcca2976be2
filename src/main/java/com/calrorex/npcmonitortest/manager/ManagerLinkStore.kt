/*
 * Caps reserved sequence numbers at 2^53 − 1, the largest integer a double represents exactly.
 */
package com.calrorex.npcmonitortest.manager

const val MAX_MANAGER_SEQUENCE = (1L shl 53) - 1
