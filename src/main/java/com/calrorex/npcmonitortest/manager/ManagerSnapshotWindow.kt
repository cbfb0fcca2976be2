/*
 * A snapshot window the server opened: its id, the time anchor of the reply, its server expiry and
 * the monitoring epoch it belongs to.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerSnapshotWindow(val id: String, val anchor: ManagerTimeAnchor, val expires: Long, val epoch: Long)
