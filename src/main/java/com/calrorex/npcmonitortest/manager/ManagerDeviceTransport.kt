/*
 * Manager transport operations: an access check, a snapshot upload and a window query, each taking
 * a secret token and a validity callback and each declared to throw ManagerDeviceFailure, plus
 * cancel.
 */
package com.calrorex.npcmonitortest.manager

interface ManagerDeviceTransport {
    fun cancel()

    @Throws(ManagerDeviceFailure::class)
    fun check(token: ManagerSecret, useStart: Boolean, valid: () -> Boolean): ManagerAccess

    @Throws(ManagerDeviceFailure::class)
    fun snapshot(
        token: ManagerSecret,
        body: String,
        valid: () -> Boolean,
        deadline: Long
    ): ManagerSnapshotAck

    @Throws(ManagerDeviceFailure::class)
    fun window(
        token: ManagerSecret,
        valid: () -> Boolean,
        deadline: Long
    ): ManagerSnapshotWindow
}
