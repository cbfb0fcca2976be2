/*
 * A fixed-size ring buffer that keeps the newest events and counts every event it could not store.
 */
package com.calrorex.npcmonitortest

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class E4EventBuffer(private val enabled:Boolean,private val capacity:Int=8192,private val clock:()->Long){
 init{require(capacity in 1..8192)};private val rows=arrayOfNulls<E4Event>(if(enabled)capacity else 0);private var cursor=0;private var size=0;private var serial=0L;private val lock=ReentrantLock();val dropped=AtomicLong()
 /**
  * Because of tryLock, a contended add drops the event instead of waiting, and once the buffer is
  * full each add overwrites the oldest row and also counts a drop.
  */
 fun add(kind:E4EventKind,point:Int=-1,generation:Long=-1,code:Int=-1,a:Long=-1,b:Long=-1,c:Long=-1,d:Long=-1,sequence:Long=0):Boolean{if(!enabled)return false;if(!lock.tryLock()){dropped.incrementAndGet();return false};try{val event=E4Event(kind,clock(),point,generation,code,a,b,c,d,sequence,++serial);if(size==capacity)dropped.incrementAndGet()else size++;rows[cursor]=event;cursor=(cursor+1)%capacity}catch(e:Exception){dropped.incrementAndGet();return false}finally{lock.unlock()};return true}
 /**
  * The oldest row is at cursor-size; for example, capacity 4, cursor 1 and size 4 give start -3,
  * reading slots 1, 2, 3 and 0.
  */
 fun snapshot():List<E4Event>{if(!enabled)return emptyList();lock.withLock{val start=cursor-size;return List(size){rows[(start+capacity+it)%capacity]!!}}}
}
