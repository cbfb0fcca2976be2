/*
 * Reports activation attempts as E4Telemetry events, tracking one attempt per thread in a
 * ThreadLocal and tagging each event with an id from a shared counter as its generation.
 * activation opens the attempt, notes the begin stage and runs the block, then in finally notes
 * the end stage and clears the slot. The other reporting methods act only while an attempt is open
 * on the calling thread. A noted failure marks the attempt, so activation adds a fallback UNKNOWN
 * failure only when nothing more specific was noted.
 */
package com.calrorex.npcmonitortest

import com.calrorex.npcmonitortest.license.Canary58Snapshot
import com.calrorex.npcmonitortest.license.Canary59Review
import com.calrorex.npcmonitortest.license.CommercialCanaryRuntime
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownServiceException
import java.util.concurrent.atomic.AtomicLong

object ActivationDiagnostics {
    private val enabled = false
    private val serial = AtomicLong()
    private val active = ThreadLocal<Attempt>()

    /**
     * failed stays true once any failure is noted, which makes activation skip its fallback
     * UNKNOWN.
     */
    private class Attempt(val id: Long, var failed: Boolean = false)

    internal fun commercialCanarySnapshot(): Canary58Snapshot? = CommercialCanaryRuntime.snapshot()

    internal fun commercialCanaryReview(): Canary59Review? = CommercialCanaryRuntime.canary59Review()

    fun stage(stage: ActivationStage, status: Int = -1) {
        val id = active.get()?.id ?: return
        E4Telemetry.note(E4EventKind.ACTIVATION_STAGE, param = stage.ordinal, value = status, generation = id)
    }

    fun failure(reason: ActivationFailure) {
        val attempt = active.get() ?: return
        attempt.failed = true
        val errorClass = when (reason) {
            ActivationFailure.CONFIG,
            ActivationFailure.KEY_FORMAT,
            ActivationFailure.PENDING_STORE,
            ActivationFailure.KEYSTORE -> ActivationFailureClass.LOCAL_ERROR

            ActivationFailure.CONNECT,
            ActivationFailure.TIMEOUT,
            ActivationFailure.IO,
            ActivationFailure.POLICY -> ActivationFailureClass.TRANSPORT_ERROR

            ActivationFailure.SERVER_ERROR -> ActivationFailureClass.SERVER_ERROR
            else -> ActivationFailureClass.UNKNOWN
        }
        E4Telemetry.note(
            E4EventKind.ACTIVATION_FAILURE,
            param = reason.ordinal,
            value = errorClass.ordinal,
            generation = attempt.id
        )
    }

    /**
     * Notes the given reason for any exception from block and rethrows it unchanged, even when no
     * attempt is open.
     */
    inline fun <T> observe(reason: ActivationFailure, block: () -> T): T = try {
        block()
    } catch (exception: Exception) {
        failure(reason)
        throw exception
    }

    fun response(status: Int) {
        stage(ActivationStage.HTTP_RESPONSE, status)
        // Any status of 400 or more, such as 404 or 503, also counts as SERVER_ERROR.
        if (status >= 400) failure(ActivationFailure.SERVER_ERROR)
    }

    fun transportFailure(exception: Exception) {
        // Order matters: the timeout, connect and unknown-service exceptions are all IOException
        // subclasses, so they must be tested before the IOException branch.
        val reason = when {
            exception is SocketTimeoutException -> ActivationFailure.TIMEOUT
            exception is ConnectException -> ActivationFailure.CONNECT
            exception is UnknownServiceException || exception is SecurityException ->
                ActivationFailure.POLICY
            exception is IOException -> ActivationFailure.IO
            else -> ActivationFailure.UNKNOWN
        }
        failure(reason)
    }

    fun <T> activation(ok: (T) -> Boolean, block: () -> T): T {
        // When enabled is false or an attempt is already open on this thread, block runs
        // untracked, so nested calls report into the outer attempt.
        if (!enabled || active.get() != null) return block()
        val attempt = Attempt(serial.incrementAndGet())
        active.set(attempt)
        stage(ActivationStage.ACTIVATION_BEGIN)
        try {
            return block().also { result ->
                if (!ok(result) && !attempt.failed) failure(ActivationFailure.UNKNOWN)
            }
        } catch (exception: Exception) {
            if (!attempt.failed) failure(ActivationFailure.UNKNOWN)
            throw exception
        } finally {
            stage(ActivationStage.ACTIVATION_END)
            active.remove()
        }
    }
}
