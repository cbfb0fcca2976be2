/*
 * Runs a license activation against a remote service while keeping one journal entry in a pending
 * store, so an interrupted request is reconciled instead of sent again. activate hashes the key
 * and audience, creates or resumes the journal, gets a request body from the proof function, marks
 * the journal as sent before posting, and checks the reply strictly before returning a token. A
 * reconcile reply carries no token, so the journal gets a new request id and the loop posts a
 * fresh activation. acknowledge deletes the journal once the caller confirms the returned
 * metadata, and hasPending reports whether an entry remains.
 */
package com.calrorex.npcmonitortest.license

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * The proof function receives the key, the current request id and, when resuming, the stored
 * policy; session120m decides whether the 120-minute policy and its journal format are accepted.
 */
class ExpiredOnlyActivation(
    private val wire: CommercialTransport,
    private val pending: CommercialPendingStore,
    private val audience: String,
    private val proof: (String, String, String?) -> ExpiredOnlyProof,
    private val now: () -> Long = System::currentTimeMillis,
    private val session120m: Boolean = false,
) {
    /**
     * Receipt holds the accepted activation; the first one is kept as the journal root so later
     * replies can be checked against it.
     */
    private data class Receipt(val id:String,val license:String,val generation:Long,val operation:String,val activated:String,val expiry:String,val committed:String,val days:Long)
    /**
     * hash and scope are SHA-256 hex of the key and audience, so the raw key is not stored; rootId
     * is the first request id, currentId the one in flight; phase P means not yet sent, S sent, A
     * accepted.
     */
    private data class Journal(val hash:String,val scope:String,val rootId:String,val currentId:String,val phase:String,val root:Receipt?=null,val policy:String="LEGACY_SESSION_300S"){ override fun toString()="ExpiredOnlyJournal(REDACTED)" }
    private val journalKey="activate:expired-only-v1"
    private val operations=setOf("FIRST_ACTIVATION","SAME_LICENSE_SESSION","EXPIRED_REPLACEMENT")
    private val remoteCodes=setOf("INVALID_REQUEST","INVALID_LICENSE_KEY","INVALID_JSON","REQUEST_TOO_LARGE","INVALID_CONTENT_TYPE","NOT_FOUND","TRANSPORT_DENIED","CHALLENGE_INVALID_EXPIRED_OR_USED","INVALID_DEVICE_SIGNATURE","CURRENT_LICENSE_NOT_EXPIRED","CURRENT_LICENSE_NOT_REPLACEABLE","LICENSE_NOT_AVAILABLE","LICENSE_BOUND_TO_ANOTHER_DEVICE","ACTIVATION_WINDOW_EXPIRED","IDEMPOTENCY_CONFLICT","ENTITLEMENT_CHANGED","SUPERSEDED","RATE_LIMITED","ACTIVATION_UNKNOWN","SERVICE_UNAVAILABLE")
    /**
     * On a 400 or 403 with one of these codes and no root yet, the journal is deleted and the
     * result is not retryable.
     */
    private val definitive=setOf("INVALID_LICENSE_KEY","CURRENT_LICENSE_NOT_EXPIRED","CURRENT_LICENSE_NOT_REPLACEABLE","LICENSE_NOT_AVAILABLE","LICENSE_BOUND_TO_ANOTHER_DEVICE","ACTIVATION_WINDOW_EXPIRED","INVALID_REQUEST")

    /**
     * Two hex characters per byte give the 64-character form that unpack requires.
     */
    private fun digest(text:String):String=MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Only the canonical lowercase UUID text passes, because an uppercase form changes on the
     * round trip and is rejected.
     */
    private fun id(value:String)=value.also{require(UUID.fromString(it).toString()==it)}
    /**
     * Accepts only whole, non-negative numbers up to 9e18; 30.5 fails because toLong gives 30 and
     * 30.0 differs from 30.5.
     */
    private fun number(value:Any?):Long=(value as? Number)?.toLong()?.takeIf{it>=0&&it.toDouble()==((value as Number).toDouble())&&it<=9_000_000_000_000_000L}?:throw IllegalArgumentException("Failed requirement.")
    /**
     * Codes outside remoteCodes, or a missing error field, become INVALID_RESPONSE.
     */
    private fun error(reply:CommercialWireReply):String{ val value=reply.body["error"] as? String; return value?.takeIf(remoteCodes::contains)?:"INVALID_RESPONSE" }

    /**
     * A failed read is reported as pending.
     */
    fun hasPending():Boolean=try{pending.read(journalKey)!=null}catch(e:Exception){true}

    // Stored form: phase prefix, then dot-separated base64url fields (header, ids, phase, optional policy, optional root receipt).
    private fun pack(value:Journal):String{
        // EO1 marks the legacy policy; EO2 adds the policy name as the seventh field.
        val header=if(value.policy=="LEGACY_SESSION_300S")"EO1" else "EO2"
        val fields=listOf(header,value.hash,value.scope,value.rootId,value.currentId,value.phase)+if(value.policy=="LEGACY_SESSION_300S")emptyList()else listOf(value.policy)
        val root=value.root?.run{listOf(id,license,generation.toString(),operation,activated,expiry,committed,days.toString())}.orEmpty()
        // Only phase P gets the "P:" prefix; S and A share "S:", and unpack checks that the prefix
        // agrees with the phase field.
        return (if(value.phase=="P")"P:" else "S:")+(fields+root).joinToString("."){Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())}
    }
    private fun unpack(text:String):Journal{
        // The length cap is applied before any decoding.
        require(text.length<=4_096&&text.take(2)in setOf("P:","S:"))
        val values=text.substring(2).split('.').map{String(Base64.getUrlDecoder().decode(it))}.toMutableList()
        // EO2 is accepted only when session120m is on and field 6 names the 120-minute policy;
        // that field is then removed, so both formats leave 6 fields without a root or 14 with
        // one.
        val v2=values.firstOrNull()=="EO2";require(values.firstOrNull()in setOf("EO1","EO2"));require(!v2||session120m&&values.getOrNull(6)=="COMMERCIAL_SESSION_120M_V1");if(v2)values.removeAt(6);require(values.size in setOf(6,14));require(values[1].matches(Regex("[a-f0-9]{64}")));require(values[2].matches(Regex("[a-f0-9]{64}")));require(values[5]in setOf("P","S","A"));require(text.startsWith(if(values[5]=="P")"P:"else "S:"))
        // The root receipt's id must equal rootId.
        val root=if(values.size==14)Receipt(id(values[6]),values[7],values[8].toLong().also{require(it>=0)},values[9].also{require(it in operations)},values[10],values[11],values[12],values[13].toLong()).also{require(it.id==values[3])}else null
        return Journal(values[1],values[2],id(values[3]),id(values[4]),values[5],root,if(v2)"COMMERCIAL_SESSION_120M_V1" else "LEGACY_SESSION_300S")
    }
    /**
     * A refused write becomes an exception, which activate reports as RESULT_UNKNOWN.
     */
    private fun save(value:Journal){if(!pending.write(journalKey,pack(value)))throw IllegalStateException("LOCAL_REQUEST_STORE_FAILED")}
    /**
     * id, operation and committed time are left out, since replies for the root and for a later
     * session request differ there.
     */
    private fun sameRoot(left:Receipt,right:Receipt)=left.run{license==right.license&&generation==right.generation&&activated==right.activated&&expiry==right.expiry&&days==right.days}

    private fun parse(reply:CommercialWireReply,proof:ExpiredOnlyProof,expected:String,replay:Boolean,root:Receipt?):Receipt{
        // Failed checks throw and activate reports RESULT_UNKNOWN; a reply to a request other than
        // the root must be SAME_LICENSE_SESSION, and replays must say ACTIVATED_SESSION_REQUIRED
        // with replayed true.
        val value=reply.body;check(reply.status==200&&value["ok"]==true&&value["contract_version"]=="COMMERCIAL_ACTIVATION_V2"&&value["replacement_policy"]=="EXPIRED_ONLY_V1");check(value["request_id"]==expected&&value["license_id"]==proof.license&&value["subject"]=="lic:${proof.license}"&&number(value["generation"])==proof.generation);val operation=value["operation"];check(operation is String&&operation in operations&&CommercialSessionPolicy.selected(value,session120m)==proof.policy);check(root==null||expected==root.id||operation=="SAME_LICENSE_SESSION");check(value["state"]==(if(replay)"ACTIVATED_SESSION_REQUIRED" else "ACTIVATED")&&value["replayed"]==replay)
        // With 30 days and activation at epoch 0 ms, the expiry must be 2,592,000,000 ms; the
        // commit must fall between the two, not lie in the future, and equal activation unless the
        // operation is SAME_LICENSE_SESSION.
        val receipt=value["receipt"] as? Map<String,Any?>;check(receipt?.keys==setOf("request_id","operation","committed_at")&&receipt?.get("request_id")==expected&&receipt?.get("operation")==operation);val days=number(value["duration_days"]);check(days in setOf(30L,90L,180L));val activated=value["activated_at"];val expires=value["license_expires_at"];val committed=receipt?.get("committed_at");check(activated is String&&expires is String&&committed is String);val start=Instant.parse(activated).toEpochMilli();val end=Instant.parse(expires).toEpochMilli();val issued=Instant.parse(committed).toEpochMilli();check(end==Math.addExact(start,days*86_400_000)&&start<=issued&&issued<end&&issued<=now()&&end>now()&&(operation=="SAME_LICENSE_SESSION"||start==issued))
        // A fresh reply needs a 64-hex token and a session deadline after now, within the license
        // and at most 300,000 ms after commit, or 7,200,000 ms under the 120-minute policy;
        // replays must carry no token.
        if(replay)check(!value.containsKey("token"))else{check(value["token"]is String&&(value["token"]as String).matches(Regex("[a-f0-9]{64}")));Instant.parse(value["session_expires_at"]as String).toEpochMilli().also{deadline->check(deadline>now()&&deadline<=end&&deadline<=issued+if(proof.policy=="COMMERCIAL_SESSION_120M_V1")7_200_000L else 300_000L)}
            if(proof.policy=="COMMERCIAL_SESSION_120M_V1"){check(Instant.parse(value["session_issued_at"]as String).toEpochMilli()==issued);CommercialSessionPolicy.deadline(reply,session120m,expires)}}
        // When a root exists, the result must match it on license fields, and a reply for the root
        // request itself must match it entirely.
        val result=Receipt(expected,proof.license,proof.generation,operation,activated,expires,committed,days);root?.let{check(sameRoot(it,result)&&(expected!=it.id||it==result))};return result
    }

    // Phase "P" posts a fresh activation, any other phase reconciles the stored request before retrying with a new id.
    @Synchronized fun activate(key:String):CommercialDeviceResult{
        // known keeps the last saved journal for the failure branch.
        var known:Journal?=null
        try{
            val hash=digest(key);val scope=digest(audience)
            // A new journal uses one UUID as both root and current id.
            var journal=pending.read(journalKey)?.let(::unpack)?:UUID.randomUUID().toString().let{Journal(hash,scope,it,it,"P")}.also(::save)
            known=journal
            // A journal for another key or audience blocks this call without sending anything.
            if(journal.hash!=hash||journal.scope!=scope)return CommercialDeviceResult(false,"PENDING_ACTIVATION_EXISTS",outcomeUnknown=true)
            repeat(2){
                val request=proof(key,journal.currentId,journal.policy.takeIf{journal.phase!="P"})
                check(request.body["request_id"]==journal.currentId&&request.body["license_key"]==key)
                // Phase S is saved before the post, so a crash after sending leads to a reconcile
                // rather than a second activation.
                val replay=journal.phase!="P";if(!replay){journal=journal.copy(policy=request.policy).also(::save);known=journal}else check(journal.policy==request.policy);if(!replay){journal=journal.copy(phase="S").also(::save);known=journal}
                val reply=wire.post(if(replay)"/commercial/v1/activation/reconcile" else "/commercial/v1/activate",request.body,null)
                if(reply.status!=200||reply.body["ok"]!=true){
                    val code=error(reply)
                    // A failed delete throws and is reported as RESULT_UNKNOWN.
                    if(journal.root==null&&reply.status in setOf(400,403)&&code in definitive&&!pending.write(journalKey,null))check(false)
                    return CommercialDeviceResult(false,code,outcomeUnknown=reply.status>=500||code!in definitive,httpStatus=reply.status,retryAfterSeconds=reply.retryAfterSeconds)
                }
                val receipt=parse(reply,request,journal.currentId,replay,journal.root);val root=journal.root?:receipt
                // Phase A keeps the journal until acknowledge removes it.
                if(!replay){save(journal.copy(phase="A",root=root))
                    // Without a policy deadline, the monotonic deadline is sentElapsed plus the
                    // remaining session time clamped to 0..300,000 ms, for example sentElapsed
                    // plus 200,000.
                    return CommercialDeviceResult(true,token=reply.body["token"]as String,licenseExpiresAt=receipt.expiry,sessionExpiresAt=reply.body["session_expires_at"]as String,activatedAt=receipt.activated,expiredOnly=ExpiredOnlyMetadata(root.id,receipt.id,receipt.license,receipt.generation,receipt.operation,receipt.activated,receipt.expiry),authorizationDeadlineElapsed=if(session120m)(CommercialSessionPolicy.deadline(reply,true,receipt.expiry)?:reply.sentElapsed?.plus((Instant.parse(reply.body["session_expires_at"]as String).toEpochMilli()-now()).coerceIn(0,300_000L)))else null,sessionPolicy=request.policy,serverGeneration=receipt.generation)}
                // The root is kept, so the fresh activation's reply is checked against it.
                journal=journal.copy(currentId=UUID.randomUUID().toString(),phase="P",root=root).also(::save);known=journal
            }
            return CommercialDeviceResult(false,"SESSION_REQUIRED",outcomeUnknown=true)
        }catch(failure:CommercialApiFailure){
            val last=known
            // Only a phase P journal without a root is deleted on a definitive 400 or 403; a
            // failed or throwing delete gives LOCAL_REQUEST_STORE_FAILED.
            if(last!=null&&last.phase=="P"&&last.root==null&&failure.status in setOf(400,403)&&failure.code in definitive&&!runCatching{pending.write(journalKey,null)}.getOrDefault(false))
                return CommercialDeviceResult(false,"LOCAL_REQUEST_STORE_FAILED",outcomeUnknown=true)
            // Not retryable only when the request was still in phase P, the status is below 500
            // and the code is known.
            return CommercialDeviceResult(false,if(failure.code in remoteCodes)failure.code else "INVALID_RESPONSE",outcomeUnknown=last?.phase!="P"||failure.status>=500||failure.code!in remoteCodes,httpStatus=failure.status,retryAfterSeconds=failure.retryAfterSeconds)
        }catch(e:Exception){
            // The journal is left in place, so the next call reconciles it.
            return CommercialDeviceResult(false,"RESULT_UNKNOWN",outcomeUnknown=true)
        }
    }

    /**
     * With no journal stored there is nothing to confirm, so the result is true.
     */
    fun acknowledge(key:String,metadata:ExpiredOnlyMetadata):Boolean=synchronized(this){try{val value=pending.read(journalKey)?.let(::unpack)?:return@synchronized true
        // The journal is deleted only for phase A, the same key and audience, and metadata
        // matching both ids, the license and the generation; otherwise false and it stays.
        value.hash==digest(key)&&value.scope==digest(audience)&&value.phase=="A"&&value.rootId==metadata.rootId&&value.currentId==metadata.requestId&&value.root?.let{it.license==metadata.licenseId&&it.generation==metadata.generation}==true&&pending.write(journalKey,null)}catch(e:Exception){false}}
}
