/*
 * Declares a single cancel operation for pairing work.
 */
package com.calrorex.npcmonitortest.manager

interface ManagerPairingCancel { fun cancel() }
