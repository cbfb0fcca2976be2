/*
 * Unchecked exception whose message is always the fixed text CANARY_LOCAL_STOP.
 */
package com.calrorex.npcmonitortest.license

class Canary58Denied : IllegalStateException("CANARY_LOCAL_STOP")
