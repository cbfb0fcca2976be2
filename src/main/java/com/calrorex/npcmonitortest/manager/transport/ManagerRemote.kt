/*
 * Checks inbound manager fields, turns failed HTTP replies into typed faults, and builds the
 * versioned telemetry JSON. timestamp and identifier validate values read from replies.
 * requireSuccess maps a reply whose status is not expected onto a ManagerFault and throws it.
 * telemetryJson and telemetryJsonWithMonitor build the JSON from a report snapshot, sequence
 * number, window and observation time. The functions share no state.
 */
package com.calrorex.npcmonitortest.manager.transport

import com.calrorex.npcmonitortest.manager.ManagerMonitorSnapshot
import com.calrorex.npcmonitortest.manager.ManagerReportSnapshot
import com.calrorex.npcmonitortest.manager.ManagerSnapshotWindow
import java.time.Instant

/**
 * Non-strings throw IllegalStateException, unparsable text throws from Instant.parse, and instants
 * before the epoch fail require, so the result is never negative.
 */
fun timestamp(value: Any?): Long {
    val text = value as? String ?: throw IllegalStateException("INVALID_TIME")
    val millis = Instant.parse(text).toEpochMilli()
    require(millis >= 0L)
    return millis
}

/**
 * Returns the input unchanged only if it has 1 to 128 letters, digits, underscores or hyphens, so
 * an empty or 129-character string fails require.
 */
fun identifier(value: String): String {
    require(Regex("[A-Za-z0-9_-]{1,128}").matches(value))
    return value
}

/** The String value of key; an absent or non-String value throws IllegalStateException. */
fun str(map: Map<String, Any?>, key: String): String = map[key] as? String ?: throw IllegalStateException("INVALID_FIELD")

/**
 * Returns silently when status is one of expected, so calling it with no codes makes every reply
 * fail.
 */
@Throws(ManagerCallFailure::class)
fun ManagerHttpReply.requireSuccess(vararg expected: Int) {
    if (status in expected) {
        return
    }
    val error = data["error"] as? String
    // Branches are tried in order, so the specific error codes must stay above the generic checks:
    // 409 with SEQUENCE_CONFLICT gives ORDERING, any other 409 gives CONFLICT, 404 gives
    // VALIDATION, and any status outside 400–499, 3xx included, gives SERVER.
    val fault = when {
        status == 401 && error == "LINK_OR_CREDENTIAL_REVOKED" -> ManagerFault.REVOKED
        status == 403 && error == "MANAGER_VERIFICATION_REQUIRED" -> ManagerFault.VERIFICATION
        status == 429 -> ManagerFault.RATE_LIMIT
        status == 409 && error == "SEQUENCE_CONFLICT" -> ManagerFault.ORDERING
        status == 409 -> ManagerFault.CONFLICT
        status == 401 || status == 403 -> ManagerFault.AUTH
        status in 400 until 500 -> ManagerFault.VALIDATION
        else -> ManagerFault.SERVER
    }
    // The reply's retryMs is passed along with the fault.
    throw ManagerCallFailure(fault, retryMs)
}

/**
 * Produces the same payload as telemetryJsonWithMonitor, with a default-constructed
 * ManagerMonitorSnapshot filling the monitor block.
 */
fun telemetryJson(
    snapshot: ManagerReportSnapshot,
    seq: Long,
    window: ManagerSnapshotWindow,
    observed: Long,
): String = telemetryJsonWithMonitor(snapshot, seq, window, observed, ManagerMonitorSnapshot())

fun telemetryJsonWithMonitor(
    snapshot: ManagerReportSnapshot,
    seq: Long,
    window: ManagerSnapshotWindow,
    observed: Long,
    monitor: ManagerMonitorSnapshot,
): String {
    // Running time must stay below 2^53 so it survives as an exact JSON number.
    require(snapshot.detectedBossCount >= 0 && snapshot.activeRunningMs in 0L until 9_007_199_254_740_992L)
    // linkedMapOf keeps insertion order, so the keys reach the encoder in the order written here,
    // and observed becomes UTC ISO-8601 text ending in Z.
    return ManagerJson.encode(
        linkedMapOf(
            "contract_version" to "ABM_TELEMETRY_V1",
            "sequence" to seq,
            "snapshot_window_id" to window.id,
            "observed_at" to Instant.ofEpochMilli(observed).toString(),
            "automation_state" to snapshot.automationState.name,
            "report" to linkedMapOf(
                "session_id" to snapshot.reportSessionId,
                "detected_boss_count" to snapshot.detectedBossCount,
                "active_running_ms" to snapshot.activeRunningMs,
            ),
            "monitor" to linkedMapOf(
                "quality" to monitor.quality,
                "still_sample_count" to monitor.count,
                "still_span_ms" to monitor.spanMs,
                "latest_sample_age_ms" to monitor.ageMs,
            ),
        )
    )
}
