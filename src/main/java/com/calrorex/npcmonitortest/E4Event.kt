/*
 * An immutable record of one buffered event, holding its timestamp and generic slots.
 */
package com.calrorex.npcmonitortest

data class E4Event(val kind:E4EventKind,val elapsedMs:Long,val point:Int,val generation:Long,val code:Int,val a:Long,val b:Long,val c:Long,val d:Long,val sequence:Long=0,val eventNumber:Long=0)
