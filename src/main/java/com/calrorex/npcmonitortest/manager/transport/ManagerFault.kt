/*
 * Enumerates failure categories carried by ManagerCallFailure, optionally with a retry delay.
 */
package com.calrorex.npcmonitortest.manager.transport

enum class ManagerFault {
    NETWORK, CANCELLED, PARSE, REDIRECT, RATE_LIMIT, ORDERING, REVOKED,
    VERIFICATION, CONFLICT, VALIDATION, AUTH, SERVER,
}
