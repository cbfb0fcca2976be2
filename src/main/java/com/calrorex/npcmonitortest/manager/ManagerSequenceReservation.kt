/*
 * One sequence number handed out for an installation's link.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerSequenceReservation(val installationId: String, val linkId: String, val sequence: Long)
