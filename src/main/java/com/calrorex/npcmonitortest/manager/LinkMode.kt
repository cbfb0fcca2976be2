/*
 * Lifecycle states of the manager link, from unlinked to revoked.
 */
package com.calrorex.npcmonitortest.manager

enum class LinkMode {
    UNLINKED,
    CLAIMING,
    WAITING,
    LINKED,
    UNLINK_PENDING,
    REVOKED
}
