/*
 * Outcome of an unlink call: no confirmed answer, acknowledged, or the link was already revoked.
 */
package com.calrorex.npcmonitortest.manager

enum class ManagerUnlinkReply { UNAVAILABLE, ACK, CONFIRMED_REVOKED }
