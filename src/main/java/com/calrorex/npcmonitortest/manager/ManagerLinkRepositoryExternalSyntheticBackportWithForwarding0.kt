/*
 * Declares an empty class with no fields or methods.
 */
package com.calrorex.npcmonitortest.manager

class ManagerLinkRepositoryExternalSyntheticBackportWithForwarding0 {
}
