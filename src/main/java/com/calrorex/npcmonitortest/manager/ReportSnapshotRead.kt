/*
 * Result of a snapshot read: either a snapshot with its source generation, or the reason none was
 * produced.
 */
package com.calrorex.npcmonitortest.manager

sealed interface ReportSnapshotRead {
    data class Available(
        val snapshot: ManagerReportSnapshot,
        val sourceGeneration: Long
    ) : ReportSnapshotRead

    data class Unavailable(
        val reason: Reason
    ) : ReportSnapshotRead

    enum class Reason {
        BUSY,
        NO_REPORT,
        METADATA_PENDING,
        METADATA_FAILED,
        NATIVE_CHANGED,
        AMBIGUOUS_NATIVE_INIT,
        NATIVE_FAILURE,
        CLOSED
    }
}
