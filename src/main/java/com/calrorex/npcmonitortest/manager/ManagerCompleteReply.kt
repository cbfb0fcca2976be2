/*
 * Completion outcome: linked with a link ID and a token, or conflict, or unavailable.
 */
package com.calrorex.npcmonitortest.manager

sealed interface ManagerCompleteReply {
    data class Linked(val linkId: String, val token: ManagerSecret) : ManagerCompleteReply
    data object Conflict : ManagerCompleteReply
    data object Unavailable : ManagerCompleteReply
}
