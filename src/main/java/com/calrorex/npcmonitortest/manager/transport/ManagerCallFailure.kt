package com.calrorex.npcmonitortest.manager.transport

/**
 * A transport, protocol or decode failure, with an optional retry delay in milliseconds.
 */
class ManagerCallFailure(val kind: ManagerFault, val retryMs: Long = 0) : Exception(kind.name)
