/*
 * Turns license verification, activity, navigation, storage and stop events into numeric records
 * and passes them to E4Telemetry.note. Every recorder goes through note, which stores the reason's
 * ordinal as the code. Note fills slot c from a thread-local verify origin and slot d from a
 * thread-local operation id. Wrappers such as origin, context and managerVerify set these
 * thread-locals around a block and then restore the earlier value, so nested calls on one thread
 * see the innermost values. While enabled is false, wrappers just run their block and recorders
 * return without recording.
 */
package com.calrorex.npcmonitortest

import android.os.SystemClock
import com.calrorex.npcmonitortest.license.CommercialDeviceResult
import com.calrorex.npcmonitortest.license.LicenseResult
import java.util.concurrent.atomic.AtomicLong

object E4Diagnostics {
    /**
     * Every method checks this constant switch first, and activityId returns 0 while it is false.
     */
    internal val enabled=false
    /**
     * The ids counter serves both activityId and managerVerify, so ids from the two never collide;
     * origin and operation are per-thread and read by note.
     */
    private val ids=AtomicLong(); private val source=ThreadLocal<E4VerifyOrigin>(); private val operation=ThreadLocal<Long>()
    fun activityId():Long=if(enabled)ids.incrementAndGet() else 0
    /**
     * Maps an error code string to a reason bucket: null maps to OK and any code not listed maps
     * to OTHER.
     */
    fun reason(error:String?)=when(error){null->E4Reason.OK;"NETWORK_ERROR","NETWORK_UNAVAILABLE"->E4Reason.NETWORK;"LICENSE_EXPIRED","SESSION_EXPIRED"->E4Reason.EXPIRED;"LICENSE_REVOKED","SESSION_REVOKED"->E4Reason.REVOKED;"SESSION_CHANGED"->E4Reason.SESSION_CHANGED;"INVALID_RESPONSE"->E4Reason.INVALID_RESPONSE;"LOCAL_SESSION_STORE_FAILED","LOCAL_SESSION_STORE_UNKNOWN"->E4Reason.STORE_FAILED;"E2_TIMING_OR_PARENT_INVALID"->E4Reason.TIMING_INVALID;"REFRESH_OUTCOME_UNKNOWN","RENEW_OUTCOME_UNKNOWN"->E4Reason.UNKNOWN;else->E4Reason.OTHER}
    /**
     * An explicit operationId wins over the thread's operation, which falls back to 0; an
     * Exception from telemetry is swallowed and never reaches the caller.
     */
    fun note(kind:E4EventKind,reason:E4Reason,a:Long=-1,b:Long=-1,generation:Long=-1,operationId:Long?=null){if(!enabled)return;try{E4Telemetry.note(kind,generation=generation,code=reason.ordinal,a=a,b=b,c=(source.get()?:E4VerifyOrigin.OTHER).ordinal.toLong(),d=operationId?:operation.get()?:0)}catch(e:Exception){}}
    /**
     * Elapsed time is read before and after the wall clock, so the gap between the two readings
     * bounds the anchor's error.
     */
    fun anchor(){if(!enabled)return;try{val before=SystemClock.elapsedRealtime();val wall=System.currentTimeMillis();clockAnchor(before,wall,SystemClock.elapsedRealtime())}catch(e:Exception){}}
    fun clockAnchor(before:Long,wall:Long,after:Long)=note(E4EventKind.CLOCK_ANCHOR,E4Reason.OK,wall,before,after)
    fun activity(id:Long,stage:E4ActivityStage,flag:Boolean=false)=note(E4EventKind.ACTIVITY,E4Reason.OK,stage.ordinal.toLong(),if(flag)1 else 0,id)
    fun navigation(id:Long,from:Int,to:Int,reason:E4Reason)=note(E4EventKind.NAVIGATION,reason,from.toLong(),to.toLong(),id)
    /**
     * For an end event that did not succeed, a code mapping to OK becomes FAILED, so a null result
     * or an unknown success state logs FAILED and never OK.
     */
    fun uiVerify(start:Boolean,origin:E4VerifyOrigin,id:Long,result:LicenseResult?=null,callId:Long=0){val kind=if(start)E4EventKind.UI_VERIFY_START else E4EventKind.UI_VERIFY_END;val reason=if(start||result?.ok==true)E4Reason.OK else(reason(result?.errorCode)).takeUnless{it==E4Reason.OK}?:E4Reason.FAILED;note(kind,reason,origin.ordinal.toLong(),if(result?.ok==true)1 else 0,id,callId)}
    fun <T> origin(value:E4VerifyOrigin,block:()->T):T{if(!enabled)return block();val old=source.get();source.set(value);try{return block()}finally{if(old==null)source.remove()else source.set(old)}}
    fun <T> context(id:Long,origin:E4VerifyOrigin,block:()->T):T{if(!enabled)return block();val old=operation.get();operation.set(id);try{return this.origin(origin,block)}finally{if(old==null)operation.remove()else operation.set(old)}}
    /**
     * Reuses an outer operation id or draws a new one, records start and end, and logs EXCEPTION
     * before rethrowing.
     */
    fun managerVerify(block:()->LicenseResult):LicenseResult{if(!enabled)return block();val old=operation.get();operation.set(old?:ids.incrementAndGet());note(E4EventKind.MANAGER_VERIFY_START,E4Reason.OK);try{return block().also{note(E4EventKind.MANAGER_VERIFY_END,if(it.ok)E4Reason.OK else reason(it.errorCode).takeUnless{reason->reason==E4Reason.OK}?:E4Reason.FAILED)}}catch(e:Exception){note(E4EventKind.MANAGER_VERIFY_END,E4Reason.EXCEPTION);throw e}finally{if(old==null)operation.remove()else operation.set(old)}}
    fun parse(status:Int,block:()->CommercialDeviceResult):CommercialDeviceResult{if(!enabled)return block();try{return block().also{note(E4EventKind.RESPONSE_PARSE,if(it.ok)E4Reason.OK else reason(it.error),status.toLong(),if(it.ok)1 else 0)}}catch(e:Exception){note(E4EventKind.RESPONSE_PARSE,E4Reason.EXCEPTION,status.toLong());throw e}}
    fun <T> timing(block:()->T):T{if(!enabled)return block();try{return block().also{note(E4EventKind.TIMING_VALIDATION,E4Reason.OK,1)}}catch(e:Exception){note(E4EventKind.TIMING_VALIDATION,E4Reason.TIMING_INVALID,1);throw e}}
    fun commit(ok:Boolean)=note(E4EventKind.STORE_COMMIT,if(ok)E4Reason.OK else E4Reason.STORE_FAILED)
    fun store(block:()->Boolean):Boolean=block().also(::commit)
    fun adoption(ok:Boolean,error:String?)=note(E4EventKind.ADOPTION_RESULT,if(ok)E4Reason.OK else reason(error).takeUnless{it==E4Reason.OK}?:E4Reason.FAILED)
    fun gate(value:Boolean)=value.also{note(E4EventKind.AUTHORIZATION_GATE,if(it)E4Reason.OK else E4Reason.FAILED)}
    fun authorization(ok:Boolean,deadline:Long,monotonic:Boolean=true)=note(E4EventKind.AUTHORIZATION_DECISION,if(ok)E4Reason.OK else E4Reason.FAILED,deadline,if(monotonic)1 else 0)
    fun stop(source:E4StopSource,owner:Long=0)=note(E4EventKind.STOP_PROVENANCE,E4Reason.OTHER,source.ordinal.toLong(),owner)
}
