/*
 * Signals a refused link use; the repository does not treat it as a fault.
 */
package com.calrorex.npcmonitortest.manager

class ManagerLinkUnavailable : IllegalStateException("Manager link unavailable")
