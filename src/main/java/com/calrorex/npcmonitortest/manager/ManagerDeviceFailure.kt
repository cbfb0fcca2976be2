/*
 * Exception whose message is the error code's name, with a delay that defaults to zero.
 */
package com.calrorex.npcmonitortest.manager

class ManagerDeviceFailure(val code: ManagerDeviceError, val delayMs: Long = 0L) :
    Exception(code.name)
