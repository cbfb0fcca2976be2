/*
 * Error codes carried by ManagerDeviceFailure, whose names become exception messages.
 */
package com.calrorex.npcmonitortest.manager

enum class ManagerDeviceError {
    REVOKED, VERIFY, RETRY, ORDERING, CONFLICT, INVALID, CANCELLED, FENCE
}
