/*
 * The server's answer to a snapshot upload: the sequence it holds, and whether the upload repeated
 * it (duplicate) or came behind it (stale).
 */
package com.calrorex.npcmonitortest.manager

data class ManagerSnapshotAck(val sequence: Long, val duplicate: Boolean, val stale: Boolean)
