/*
 * The one gate that decides whether monitoring may start. Every licence request takes an owner
 * token from beginOwner (a scoped copy of earlyAuthorization); a newer owner makes older ones
 * stale. accept records a result only for the current owner, and only an ok result that
 * LicenseEnforcement.classify finds complete and unexpired becomes the grant; any failure of the
 * current owner withdraws it. canStart reads the grant while its owner is still current and its
 * deadlines lie ahead. claimRuntime hands a still-valid grant for the same session identity over
 * to the runtime's owner; clear withdraws the grant and the owner's lease.
 */
package com.calrorex.npcmonitortest

import android.os.SystemClock
import com.calrorex.npcmonitortest.license.LicenseResult

object MonitorAuthorization {
    val earlyAuthorization = E2Authorization()

    private class Grant(val owner: E2Authorization, val result: LicenseResult)

    private var grant: Grant? = null

    /** clear = true (the default) also drops the grant and the shared lease. */
    @Synchronized
    fun beginOwner(clear: Boolean = true): E2Authorization {
        val owner = earlyAuthorization.scoped()
        owner.claim(clear)
        if (clear) grant = null
        return owner
    }

    /** True when owner is current, so its caller may apply the result; false drops it. */
    @Synchronized
    fun accept(owner: E2Authorization, result: LicenseResult): Boolean {
        if (!owner.isCurrent()) return false
        val authorized = valid(result, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        grant = if (authorized) Grant(owner, result) else null
        E4Diagnostics.authorization(authorized, result.authorizationDeadlineElapsed ?: -1)
        return true
    }

    @Synchronized
    fun clear(owner: E2Authorization): Boolean {
        if (!owner.isCurrent()) return false
        grant = null
        owner.install(null)
        return true
    }

    @Synchronized
    fun canStart(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val held = grant ?: return false
        return held.owner.isCurrent() && valid(held.result, nowMillis, SystemClock.elapsedRealtime())
    }

    /**
     * Claims owner for the runtime. Returns the grant's result when it is still valid and was
     * verified for verificationIdentity; the grant then belongs to owner. Otherwise null.
     */
    @Synchronized
    fun claimRuntime(owner: E2Authorization, verificationIdentity: String?, elapsed: Long): LicenseResult? {
        val held = grant?.takeIf {
            it.owner.isCurrent() && !verificationIdentity.isNullOrEmpty() &&
                it.result.verificationIdentity == verificationIdentity &&
                valid(it.result, System.currentTimeMillis(), elapsed)
        }
        grant = null
        if (!owner.claim()) return null
        return held?.result?.also { grant = Grant(owner, it) }
    }

    private fun valid(result: LicenseResult, now: Long, elapsed: Long): Boolean =
        result.ok && LicenseEnforcement.classify(result, now) == null &&
            (result.authorizationDeadlineElapsed?.let { it > elapsed } ?: true)
}
